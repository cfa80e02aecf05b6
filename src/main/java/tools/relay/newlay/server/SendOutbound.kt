/*
 * Sends one outbound message's text as a websocket text frame.
 */
package tools.relay.newlay.server

import io.ktor.websocket.Frame

// ── Outbox ──

private suspend fun sendOutbound(
    loop: ConnectionLoop,
    out: ConnectionLoop.Outbound,
) {
    loop.session.send(Frame.Text(out.text))
}
