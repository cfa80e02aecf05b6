package tools.relay.newlay.policy.acl

/**
 * Supplies stored membership for list-type rules.
 */
interface RuleListLoader {
    /** Current members of the list rule with this id, or null if none are stored. */
    fun currentMembers(ruleId: String): RuleMembers?
}
