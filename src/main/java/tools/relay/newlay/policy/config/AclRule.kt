/*
 * Holds one access-control rule that links a source event, identified by kind, author and an
 * optional d tag, to a tier with a grant limit.
 */
package tools.relay.newlay.policy.config

import tools.relay.newlay.core.PubKey

data class AclRule(
    val id: String,
    val sourceKind: Int,
    val sourceAuthor: PubKey,
    val sourceDTag: String? = null,
    val tier: String,
    val maxGrants: Int = DEFAULT_MAX_GRANTS,
) {
    companion object {
        /**
         * Used as maxGrants whenever a rule is built without an explicit limit.
         */
        const val DEFAULT_MAX_GRANTS = 10000
    }
}
