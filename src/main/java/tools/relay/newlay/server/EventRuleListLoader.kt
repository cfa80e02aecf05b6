package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.acl.RuleListLoader
import tools.relay.newlay.policy.acl.RuleMembers
import tools.relay.newlay.policy.config.AclRule
import tools.relay.newlay.store.EventQuery

/**
 * [RuleListLoader] that resolves a rule's members from the `p` tags of the latest event
 * matching the rule's source (`sourceAuthor` + `sourceKind` + optional `sourceDTag`).
 *
 * Members are capped at the rule's [AclRule.maxGrants]; when valid `p` tags beyond the cap
 * are dropped, [onTruncated] is called with the rule id, the cap and the total count.
 *
 * The returned members carry the source event's `created_at` as
 * [RuleMembers.createdAt].
 */
class EventRuleListLoader(
    private val query: EventQuery,
    rules: List<AclRule>,
    private val onTruncated: (String, cap: Int, total: Int) -> Unit = { _, _, _ -> },
) : RuleListLoader {

    /** Rule lookup by id, built once from the given rules. */
    private val rulesById: Map<String, AclRule> = rules.associateBy(AclRule::id)

    // Returns null when the rule id is unknown or no event matches the rule's source.
    override fun currentMembers(ruleId: String): RuleMembers? {
        val rule = rulesById[ruleId] ?: return null
        val source = latestSource(rule) ?: return null
        val cap = rule.maxGrants

        // Keeps tag order and drops duplicates, so the first `cap` distinct keys in tag order are
        // the members kept.
        val seen = LinkedHashSet<PubKey>()
        var total = 0
        var truncated = false
        for (tag in source.tags) {
            if (tag.size >= 2 && tag[0] == "p") {
                // Lowercased before parsing so differently cased hex yields the same key.
                // Unparseable tags are skipped and not counted in the total.
                val member = PubKey.parse(tag[1].lowercase()) ?: continue
                total += 1
                // Once full, only a key not already kept marks truncation. Example: cap 2, tags
                // a,b,a,c gives members {a,b}, total 4, truncated.
                if (seen.size < cap) seen.add(member)
                else if (member !in seen) truncated = true
            }
        }
        // Called at most once per lookup, after every tag has been counted.
        if (truncated) onTruncated(ruleId, cap, total)
        return RuleMembers(members = seen, createdAt = source.createdAt, truncated = truncated)
    }

    /** Resolve the newest event matching the rule's source spec, or null if none exists. */
    private fun latestSource(rule: AclRule): Event? {
        // With no `sourceDTag` the filter has no tag constraint.
        val filter = Filter(
            authors = listOf(rule.sourceAuthor),
            kinds = listOf(rule.sourceKind),
            tags = rule.sourceDTag?.let { mapOf('d' to listOf(it)) },
            limit = 1,
        )
        return query.query(listOf(filter), 1, 1).firstOrNull()
    }
}
