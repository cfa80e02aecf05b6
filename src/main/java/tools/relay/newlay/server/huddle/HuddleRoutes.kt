package tools.relay.newlay.server.huddle

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.webSocketRaw

/**
 * WebSocket audio huddle routes.
 *
 * `GET /huddle/{channelId}/audio` upgrades to a WebSocket carrying one
 * huddle participant's session, handled by [HuddleAudioSession].
 */
fun Route.huddleRoutes(runtime: HuddleRuntime) {
    webSocketRaw("/huddle/{channelId}/audio") {
        // Without a channelId the handler returns and the socket closes with no session.
        val channelId = call.parameters["channelId"] ?: return@webSocketRaw
        HuddleAudioSession(runtime, channelId, this).run()
    }

    // A plain (non-upgrade) GET on the same path gets 400.
    get("/huddle/{channelId}/audio") {
        call.respond(HttpStatusCode.BadRequest)
    }
}
