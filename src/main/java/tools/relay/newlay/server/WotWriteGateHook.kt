package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.wot.WotWriteGate

/**
 * Exposes the gate's membership check as a predicate that is true when the pubkey is in the web of
 * trust.
 */
internal fun WotWriteGate.wotWriteGateHook(): (PubKey) -> Boolean = { pk -> inWebOfTrust(pk) }

/**
 * A write-gate predicate hook: inspect an [Event] being written and return a rejection reason, or null
 * to allow it.
 */
fun interface WotWriteGateHook {
    /** Null to allow, or the rejection reason. [authorIsMember] = the author is already a member. */
    fun rejectReason(event: Event, authorIsMember: Boolean): String?

    companion object {
        /**
         * Compose the WoT gate decision. Order:
         *  - [active] false → allow (`null`);
         *  - author already a member → allow;
         *  - [exempt] event → allow;
         *  - author in the web of trust ([inWebOfTrust]) → allow;
         *  - otherwise → reject with "not in this relay's web of trust".
         */
        fun composed(
            active: () -> Boolean,
            exempt: (Event) -> Boolean,
            inWebOfTrust: (PubKey) -> Boolean,
        ): WotWriteGateHook = WotWriteGateHook { event, authorIsMember ->
            when {
                // Inactive gate short-circuits before any lookup, so exempt and inWebOfTrust are
                // not called.
                !active() -> null
                // Members skip the graph lookup entirely, even when they have no trust score.
                authorIsMember -> null
                exempt(event) -> null
                // Checked last because it is the only step needing a graph query; cheaper checks
                // run first.
                inWebOfTrust(event.pubkey) -> null
                else -> "not in this relay's web of trust"
            }
        }
    }
}
