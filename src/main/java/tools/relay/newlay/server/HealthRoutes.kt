package tools.relay.newlay.server

import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * Les endpoints HTTP hors blob du relais : `/health` et
 * `/info` (document NIP-11, rendu paresseux via la [nip11Json] fournie).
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
