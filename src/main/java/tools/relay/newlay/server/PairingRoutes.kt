package tools.relay.newlay.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.webSocketRaw

/**
 * Mounts the `/pair` WebSocket endpoint; a plain GET to it is answered
 * 400 Bad Request.
 */
fun Route.pairingRoutes(state: PairingRelayState, limits: PairingLimits, nowMillis: () -> Long) {
    webSocketRaw(path = "/pair") {
        // Each upgraded socket takes a fresh id from the shared state. The handler stays in run()
        // for the whole session, so the connection lives until it returns.
        val connection = PairingConnection(
            state.allocConnId(),
            this,
            state,
            limits,
            nowMillis,
        )
        connection.run()
    }
    get("/pair") { call.respond(HttpStatusCode.BadRequest) }
}
