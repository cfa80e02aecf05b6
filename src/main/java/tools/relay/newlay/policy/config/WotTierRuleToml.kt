/*
 * Serializable data holder for one observer, influence threshold and tier entry.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any key may be omitted.
 */
@Serializable
data class WotTierRuleToml(
    val observer: String? = null,
    val influence_threshold: Double? = null,
    val tier: String? = null,
)
