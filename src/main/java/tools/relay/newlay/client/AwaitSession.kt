package tools.relay.newlay.client

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession

/**
 * Returns [session], or throws [PeerClosedException] if the peer is in [PeerState.Closed].
 */
internal fun RelayPeer.checkSession(session: DefaultClientWebSocketSession, state: PeerState): DefaultClientWebSocketSession {
    // The check runs before the session is handed out, so callers never receive a session once the
    // peer is closed.
    if (state is PeerState.Closed) throw PeerClosedException(url)
    return session
}
