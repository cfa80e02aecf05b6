package tools.relay.newlay.cordn.runtime

import tools.relay.newlay.client.RelayUrl
import tools.relay.newlay.core.Event
import tools.relay.newlay.crypto.RelayIdentity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builders for the coordinator's self-published discovery events: its relay
 * list (kind 10002) and profile (kind 0). Pure functions of configuration
 * + identity + clock — no I/O.
 */
object AnnounceEvents {

    /**
     * The coordinator's own relay-list event is published under this kind.
     */
    const val KIND_RELAY_LIST: Int = 10_002
    const val KIND_PROFILE: Int = 0

    // Default kind 0 profile name, using the host of the first parseable URL.
    fun defaultProfileName(publicUrls: List<String>): String {
        // URLs that fail to parse are skipped. If none parse, the name falls back to the version
        // without a host.
        val host = publicUrls.firstNotNullOfOrNull { RelayUrl.parse(it)?.host }
        return if (host == null) "newlay cordn coordinator" else "newlay cordn coordinator @ $host"
    }

    // Relay-list event (kind 10002): one ["r", url] per URL.
    fun relayList(
        identity: RelayIdentity,
        createdAt: Long,
        urls: List<String>,
    ): Event {
        // Order and duplicates of urls carry through unchanged. Any filtering belongs to the
        // caller, for example relayUrls.
        val tags = urls.map { listOf("r", it) }
        return identity.signEvent(createdAt, KIND_RELAY_LIST, tags, "")
    }

    // Profile event (kind 0): a content JSON object with name, about?, picture?.
    fun profile(
        identity: RelayIdentity,
        createdAt: Long,
        name: String,
        about: String?,
        picture: String?,
    ): Event {
        val fields = buildJsonObject {
            put("name", name)
            if (about != null) put("about", about)
            if (picture != null) put("picture", picture)
        }
        // An about or picture that is null is left out of the object, not written as null.
        val content = Json.encodeToString(JsonObject.serializer(), fields)
        return identity.signEvent(createdAt, KIND_PROFILE, emptyList(), content)
    }

    // The URLs to advertise: only the public ones by default; with includeLocal,
    // every parseable configured URL, deduplicated.
    fun relayUrls(configured: List<String>, includeLocal: Boolean = false): List<String> =
        if (includeLocal) configured.mapNotNull { RelayUrl.parse(it)?.url }.distinct()
        else RelayUrl.publicUrls(configured)

    // The configured relays other than this process's own advertised URLs,
    // deduplicated by URL and capped at 32.
    fun targets(configured: List<String>, ownUrls: List<String>): List<String> {
        // This is built through relayUrls with includeLocal false, so it holds only what
        // RelayUrl.publicUrls returns. An own URL it leaves out is not excluded from the targets.
        val own = relayUrls(ownUrls).toSet()
        // Matching uses the parsed url form. Filtering and dedupe happen before take(32), so the
        // cap counts distinct non-own URLs.
        return configured
            .mapNotNull { RelayUrl.parse(it)?.url }
            .filter { it !in own }
            .distinct()
            .take(32)
    }
}
