package tools.relay.newlay.cordn.service

import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.cordn.runtime.StreamTransport
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * Per-call context: the calling pubkey, the request event, and optional
 * progress streaming and response tags.
 */
class RequestContext(
    val clientPubkey: PubKey,
    val requestEvent: Event?,
) {
    /**
     * Stays null unless set inside this module; only internal code can assign it.
     */
    internal var stream: StreamTransport? = null

    /**
     * Progress token supplied with the request, if any.
     */
    var progressToken: JsonPrimitive? = null

    /**
     * Tags to attach to the response. Defaults to empty.
     */
    var responseTags: List<List<String>> = emptyList()
}
