/*
 * Forwards each of its members to one wrapped RelayPeer and keeps no state of its own, so a single
 * connection serves both streaming subscriptions and one-shot sync calls such as fetchOnce,
 * openNeg and publish.
 */
package tools.relay.newlay.spider

import kotlinx.coroutines.flow.Flow

import tools.relay.newlay.client.NegSession
import tools.relay.newlay.client.OkResult
import tools.relay.newlay.client.RelayPeer
import tools.relay.newlay.client.SubscriptionItem
import tools.relay.newlay.client.SyncPeer
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter

/** Thin adapter exposing a [RelayPeer] as a [SpiderPeer] and a [SyncPeer]. */
internal class RelayPeerSpiderPeer(private val peer: RelayPeer) : SpiderPeer, SyncPeer {
    /**
     * Read through on each access, so it always matches the wrapped peer.
     */
    override val url: String get() = peer.url
    override fun subscribe(filters: List<Filter>): Flow<SubscriptionItem> = peer.subscribe(filters)
    /**
     * Closing the adapter closes the underlying peer, ending the connection for both roles.
     */
    override suspend fun close() = peer.close()

    // Expose RelayPeer's [SyncPeer] capabilities through the adapter.
    override suspend fun fetchOnce(filters: List<Filter>): List<Event> = peer.fetchOnce(filters)
    override suspend fun openNeg(filter: Filter, initialMsgHex: String): NegSession = peer.openNeg(filter, initialMsgHex)
    override suspend fun publish(event: Event): OkResult = peer.publish(event)
}
