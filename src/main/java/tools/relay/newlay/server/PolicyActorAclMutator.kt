package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.wot.AclMutator

/**
 * Implementation of [AclMutator] that routes ACL writes through the
 * [PolicyActor], stamping them with source [AclSource.RULE] and reason
 * "graperank".
 */
class PolicyActorAclMutator(private val actor: PolicyActor) : AclMutator {
    /**
     * Every write goes through the actor as AclSource.RULE with reason "graperank".
     */
    override suspend fun assign(pubkey: PubKey, tier: String) {
        actor.assignTier(pubkey, tier, AclSource.RULE, "graperank")
    }

    override suspend fun unassign(pubkey: PubKey) {
        // Passes only AclSource.RULE, so the actor decides what happens to tiers set by other
        // sources.
        actor.unassignTier(pubkey, AclSource.RULE)
    }
}
