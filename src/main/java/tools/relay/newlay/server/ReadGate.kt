package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/**
 * Resolve the caller's event visibility at request time.
 */
fun interface ReadGate {
    /** The visibility across every key the caller has proven. Empty = anonymous. */
    fun visibility(authedPubkeys: Set<PubKey>): EventVisibility

    /**
     * Ignores the authenticated keys entirely, so anonymous callers also see every event.
     */
    companion object {
        /** Every event is visible, regardless of authentication. */
        val OPEN: ReadGate = ReadGate { EventVisibility.ALL }
    }
}
