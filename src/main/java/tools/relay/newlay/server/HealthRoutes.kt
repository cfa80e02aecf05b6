package tools.relay.newlay.server

import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * The relay's non-blob HTTP endpoints: `/health` and
 * `/info` (the NIP-11 document, rendered lazily through the supplied [nip11Json]).
 */
public fun Route.healthRoutes(nip11Json: () -> String) {
    get("/health") {
        call.respondText(text = "ok")
    }
    get("/info") {
        // The supplier is called on every request, so the document reflects its value at that
        // moment.
        call.respondText(
            text = nip11Json(),
            contentType = RelayServer.NOSTR_JSON_CONTENT_TYPE,
        )
    }
}
