/*
 * Suspending interface to give a pubkey a named tier or withdraw it.
 */
package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

interface AclMutator {
    suspend fun assign(pubkey: PubKey, tier: String)
    suspend fun unassign(pubkey: PubKey)
}
