package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * The seam the HTTP/WebSocket layer talks to for the NIP-43 relay membership loop. It lets the wire route a
 * `join`/`leave` request straight to the matching handler without knowing the service's internals.
 */
interface Nip43Endpoints {
    /** The relay's signing identity. */
    val identityPubkey: PubKey

    /** Whether [kind] is a NIP-43 membership kind this service authors itself. */
    fun isRelayAuthoredKind(kind: Int): Boolean

    /** May [pubkey] publish an invite? By default only the relay's own identity may. */
    fun mayMintInvite(pubkey: PubKey): Boolean = pubkey == identityPubkey

    /** Applies a join (28934) request. */
    suspend fun handleJoin(event: Event): Outcome

    /** Applies a leave (28936) request. */
    suspend fun handleLeave(event: Event): Outcome

    /** Mints and signs a fresh invite (28935). */
    suspend fun mintInvite(): Event

    /** The effect of a NIP-43 request, for the wire to translate into an `["OK", ...]` reply. */
    sealed class Outcome {
        /** Accepted; [message] is the OK message. */
        class Ok(val message: String) : Outcome()

        /** Refused; [message] is the OK message. */
        class Rejected(val message: String) : Outcome()

        /** A join from a pubkey that is already a member. */
        object AlreadyMember : Outcome()
    }
}
