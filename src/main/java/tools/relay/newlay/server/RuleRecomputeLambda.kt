package tools.relay.newlay.server

import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.config.AclRule

/**
 * Recompute one ACL rule from its current members, if the loader has them (best-effort; a
 * failure is ignored).
 */
internal suspend fun recomputeRule(
    ruleLoader: EventRuleListLoader,
    rule: AclRule,
    actor: PolicyActor,
) {
    try {
        val members = ruleLoader.currentMembers(rule.id)
        // Rules without loaded members are skipped; the member list's createdAt is passed on.
        if (members != null) actor.recomputeRule(rule.id, members.createdAt)
    } catch (e: Exception) {
        // Best-effort; failure is ignored.
    }
}
