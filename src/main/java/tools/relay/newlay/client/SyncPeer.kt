package tools.relay.newlay.client

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter

/**
 * One relay link as the engine sees it.
 */
interface SyncPeer {
    suspend fun fetchOnce(filters: List<Filter>): List<Event>
    suspend fun openNeg(filter: Filter, initialMsgHex: String): NegSession
    suspend fun publish(event: Event): OkResult
}
