package tools.relay.newlay.server

import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.config.AclRule

/**
 * Recompute one rule from its current members, stamped with the members' `created_at`.
 * A no-op when the loader has no members for the rule.
 */
internal suspend fun recomputeAclRule(loader: EventRuleListLoader, rule: AclRule, actor: PolicyActor) {
    try {
        // A null member list returns early, leaving the rule untouched.
        val members = loader.currentMembers(rule.id) ?: return
        // The recompute is stamped with the members' created_at, not the current time; failures
        // are swallowed.
        actor.recomputeRule(
            rule.id,
            members.createdAt
        )
    } catch (_: Exception) {
        // Best-effort; failures are ignored.
    }
}
