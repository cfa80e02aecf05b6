/*
 * Appends assign calls and unassign calls to two separate lists, so the order between an assign
 * and an unassign is not kept.
 */
package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

/** An [AclMutator] that records every assign and unassign call in order. */
internal class RecordingAclMutator : AclMutator {
    val assigns = ArrayList<Assign>()
    val unassigns = ArrayList<Unassign>()

    internal data class Assign(val pubkey: PubKey, val tier: String)

    internal data class Unassign(val pubkey: PubKey)

    /**
     * Repeated calls with the same arguments add repeated entries.
     */
    override suspend fun assign(pubkey: PubKey, tier: String) {
        assigns += Assign(pubkey, tier)
    }

    override suspend fun unassign(pubkey: PubKey) {
        unassigns += Unassign(pubkey)
    }
}
