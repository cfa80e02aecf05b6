/*
 * Source part of an ACL rule, held in AclRuleToml.source; any omitted field decodes as null.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class AclSourceToml(
    val kind: Int? = null,
    val author: String? = null,
    val d: String? = null,
)
