package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.util.Locale
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * NIP-05 account discovery (`/.well-known/nostr.json`). Serves the names/relays map configured via
 * [Nip05Options]: at most one name-to-pubkey mapping for a matching `?name=` query, plus that pubkey's
 * relay list. Name matching is case-insensitive (the query is lowercased before lookup).
 */
fun Route.nip05Routes(options: Nip05Options) {
    get("/.well-known/nostr.json") {
        // A missing name leaves both maps empty rather than failing, so the reply is always a
        // well-formed NIP-05 object.
        val name = call.request.queryParameters["name"]?.lowercase(Locale.ROOT)
        // Stored names are looked up as given, so a key with capitals can never match the
        // lowercased query.
        val pubkey = name?.let { options.names[it] }
        val json = buildJsonObject {
            putJsonObject("names") {
                // The lowercased query is echoed as the key, so "Bob" comes back as "bob".
                if (name != null && pubkey != null) put(name, pubkey)
            }
            putJsonObject("relays") {
                if (pubkey != null) {
                    putJsonArray(pubkey) {
                        // Every matched pubkey gets the same relay list, in configured order.
                        options.relayUrls.forEach { add(it) }
                    }
                }
            }
        }
        call.respondText(json.toString(), ContentType.Application.Json)
    }
}
