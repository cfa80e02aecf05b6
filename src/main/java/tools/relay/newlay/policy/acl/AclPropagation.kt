/*
 * Sends ACL changes on to other components as affected pubkeys, blocked IPs or a general policy
 * change.
 */
package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.PubKey

interface AclPropagation {
    suspend fun pubkeysAffected(pubkeys: Set<PubKey>)

    suspend fun ipsBlocked(ips: Set<String>)

    suspend fun policyChanged()

    /**
     * No-op implementation in which each notification does nothing and returns Unit.
     */
    object None : AclPropagation {
        override suspend fun pubkeysAffected(pubkeys: Set<PubKey>) = Unit

        override suspend fun ipsBlocked(ips: Set<String>) = Unit

        override suspend fun policyChanged() = Unit
    }
}
