/*
 * Adapts member admission to a suspend function of a pubkey, handing each call to the service.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/** Admits the member through [Nip43Service]. */
internal class InviteMemberAdmitter(
    private val service: Nip43Service,
) : suspend (PubKey) -> Unit {
    override suspend fun invoke(pubkey: PubKey) = service.admitMember(pubkey)
}
