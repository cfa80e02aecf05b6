/*
 * Member PubKeys plus a createdAt value and a truncated flag defaulting to false.
 */
package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.PubKey

class RuleMembers(
    val members: Set<PubKey>,
    val createdAt: Long,
    val truncated: Boolean = false,
)
