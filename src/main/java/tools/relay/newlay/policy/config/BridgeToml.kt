/*
 * Serializable bridge fields, all nullable and defaulting to null, so an omitted key stays
 * distinguishable from an explicit value.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class BridgeToml(
    val enabled: Boolean? = null,
    val require_auth_token: Boolean? = null,
)
