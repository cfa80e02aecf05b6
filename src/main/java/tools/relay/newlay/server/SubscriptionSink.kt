package tools.relay.newlay.server

import tools.relay.newlay.core.Event

/**
 * Where the [SubscriptionRegistry] pushes events for one subscription.
 * All callbacks are invoked from the registry's single actor, so implementations
 * need not be concurrency-safe.
 */
interface SubscriptionSink {
    /** A buffered live event delivered right after [offerEose] during the handshake. */
    fun offerBuffered(subId: String, event: Event)

    /** End-of-stored-events marker; sent exactly once, before any live [offerEvent]. */
    fun offerEose(subId: String)

    /** A live event delivered after [offerEose]. */
    fun offerEvent(subId: String, event: Event)

    /**
     * Terminates the subscription with a `CLOSED` reason — used when the server
     * drops it (e.g. the capped buffer overflowed before the subscription was
     * activated), so the client knows to re-subscribe rather than trust an
     * incomplete replay.
     */
    fun offerClosed(subId: String, message: String)
}
