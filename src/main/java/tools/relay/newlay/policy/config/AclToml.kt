package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * The `[acl]` table.
 */
@Serializable
data class AclToml(
    val reset_runtime_tiers: String? = null,
)
