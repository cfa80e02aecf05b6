package tools.relay.newlay.spider

import kotlinx.coroutines.flow.Flow
import tools.relay.newlay.client.SubscriptionItem
import tools.relay.newlay.client.SyncPeer
import tools.relay.newlay.core.Filter

/** Reconcile peer (negentropy) + live stream peer (REQ). */
interface SpiderPeer : SyncPeer {
    /**
     * Identifies this peer; buildPlan matches relays by this same string form.
     */
    val url: String

    /** Live REQ subscription. */
    fun subscribe(filters: List<Filter>): Flow<SubscriptionItem>

    suspend fun close()
}
