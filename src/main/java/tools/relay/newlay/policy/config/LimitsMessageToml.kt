package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when the table omits them.
 */
@Serializable
data class LimitsMessageToml(
    // Null when the key is absent from the TOML.
    val enabled: Boolean? = null,
)
