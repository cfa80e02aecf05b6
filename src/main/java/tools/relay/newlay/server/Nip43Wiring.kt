package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * Adapts the real [Nip43Service] to the [Nip43Endpoints] seam the wire talks to, binding invite redemption
 * and minting through the [InviteStore].
 */
class Nip43Wiring(
    private val service: Nip43Service,
    private val invites: InviteStore,
    /**
     * Decides which pubkeys beyond the relay's own identity may publish invites. Defaults to no one.
     */
    private val extraMintAuthority: (PubKey) -> Boolean = { false },
) : Nip43Endpoints {
    override val identityPubkey: PubKey get() = service.identityPubkey

    override fun isRelayAuthoredKind(kind: Int): Boolean = service.isRelayAuthoredKind(kind)

    // Overrides the interface default so extra minters can be allowed; the relay's own identity is
    // always allowed.
    override fun mayMintInvite(pubkey: PubKey): Boolean =
        pubkey == service.identityPubkey || extraMintAuthority(pubkey)

    // Invite codes are redeemed only when the service invokes this callback.
    override suspend fun handleJoin(event: Event): Nip43Endpoints.Outcome =
        service.handleJoin(event) { code -> invites.redeem(code) }.toEndpointOutcome()

    override suspend fun handleLeave(event: Event): Nip43Endpoints.Outcome =
        service.handleLeave(event).toEndpointOutcome()

    override suspend fun mintInvite(): Event = service.mintInvite { invites.mint() }

    // The when is exhaustive with no else branch, so a new service outcome stops compilation until
    // it is mapped here.
    private fun Nip43Service.Outcome.toEndpointOutcome(): Nip43Endpoints.Outcome = when (this) {
        is Nip43Service.Outcome.Ok -> Nip43Endpoints.Outcome.Ok(message)
        Nip43Service.Outcome.AlreadyMember -> Nip43Endpoints.Outcome.AlreadyMember
        is Nip43Service.Outcome.Rejected -> Nip43Endpoints.Outcome.Rejected(message)
    }
}
