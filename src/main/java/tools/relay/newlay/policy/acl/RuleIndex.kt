package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.config.AclRule

/**
 * Index of rules for candidate selection per event: rule ids are keyed by
 * (kind, author), plus (kind, author, dTag) for rules pinned to one `d` tag.
 * Immutable. Empty [byKeyed]/[byKindAuthor] is the zero-rules fast path.
 */
class RuleIndex private constructor(
    private val byKeyed: Map<Keyed, List<String>>,
    private val byKindAuthor: Map<KindAuthor, List<String>>,
) {
    /**
     * True only when no rules were given to build.
     */
    fun isEmpty(): Boolean = byKeyed.isEmpty() && byKindAuthor.isEmpty()

    fun probe(
        kind: Int,
        author: PubKey,
        dTag: String,
    ): List<String> {
        // Pinned and unpinned rules are separate maps, so both must be probed.
        val a = byKeyed[Keyed(kind, author, dTag)]
        val b = byKindAuthor[KindAuthor(kind, author)]
        // Avoids allocating a new list unless both lookups hit; pinned ids come first.
        return when {
            a == null -> b ?: emptyList()
            b == null -> a
            else -> a + b
        }
    }

    private data class Keyed(
        val kind: Int,
        val author: PubKey,
        val dTag: String,
    )

    private data class KindAuthor(
        val kind: Int,
        val author: PubKey,
    )

    companion object {
        fun build(rules: List<AclRule>): RuleIndex {
            val keyed = HashMap<Keyed, MutableList<String>>()
            val ka = HashMap<KindAuthor, MutableList<String>>()
            // A rule lands in exactly one map: the keyed map if it has a dTag, otherwise
            // kind+author.
            for (rule in rules) {
                val dTag = rule.sourceDTag
                if (dTag != null) {
                    keyed.getOrPut(Keyed(rule.sourceKind, rule.sourceAuthor, dTag)) {
                        // Capacity 1 because most keys are expected to hold a single rule id.
                        ArrayList(1)
                    }.add(rule.id)
                } else {
                    ka.getOrPut(KindAuthor(rule.sourceKind, rule.sourceAuthor)) {
                        ArrayList(1)
                    }.add(rule.id)
                }
            }
            // The mutable maps are handed over directly and never modified afterwards.
            return RuleIndex(keyed, ka)
        }
    }
}
