package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/** Hooks section of the TOML config; an absent key stays null. */
@Serializable
data class HooksToml(
    val enabled: Boolean? = null,
)
