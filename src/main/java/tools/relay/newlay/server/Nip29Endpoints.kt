package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey

/**
 * The seam the HTTP/WebSocket layer talks to for the NIP-29 relay-based group loop — the NIP-29 twin of
 * [Nip43Endpoints]. A group event (the kinds [routes] recognises) is applied through [handle]; group-scoped
 * REQs are checked through [gateReq].
 */
interface Nip29Endpoints {
    /** The relay's signing identity. */
    val identityPubkey: PubKey

    /** Whether [event] is a NIP-29 group write, and therefore ours to judge. */
    fun routes(event: Event): Boolean

    /** Applies [event] to the group state. It should be called only for events [routes] accepted. */
    suspend fun handle(event: Event): Outcome

    /**
     * The group-visibility gate for an outbound REQ: decides whether [filters] from a connection authed as
     * [authedPubkeys] may proceed, and with what visibility. Unlike [handle] it only *reads* state.
     */
    suspend fun gateReq(filters: List<Filter>, authedPubkeys: Set<PubKey>): ReqGate

    /** What a group REQ may see: an [Allowed] scope to filter by, or a closed wire reply. */
    sealed class ReqGate {
        /**
         * Carries the scope the REQ's results must still be filtered by; allowing the REQ is not
         * enough on its own.
         */
        class Allowed(val visibility: EventVisibility) : ReqGate()
        /**
         * Holds the complete reply text, sent as it stands, so the gate decides the wording and
         * not the caller.
         */
        class Closed(val wire: String) : ReqGate()
    }

    /** The effect of applying a group event. */
    sealed class Outcome {
        /** Accepted; [message] is the OK message. */
        class Ok(val message: String) : Outcome()

        /** Already applied; [message] is the OK message. */
        class Duplicate(val message: String) : Outcome()

        /** Accepted but not stored. */
        data object Ephemeral : Outcome()

        /** Refused; [message] is the OK message. */
        class Rejected(val message: String) : Outcome()
    }
}
