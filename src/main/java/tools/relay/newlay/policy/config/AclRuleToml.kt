/*
 * Serializable ACL rule whose fields all default to null, so an entry that lacks any key still
 * decodes.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class AclRuleToml(
    val id: String? = null,
    val source: AclSourceToml? = null,
    val tier: String? = null,
    val max_grants: Int? = null,
)
