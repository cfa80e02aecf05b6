package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Web of Trust configuration read from TOML. Every field except
 * [tier_rule] is nullable, so an absent key decodes to `null`;
 * an absent [tier_rule] decodes to an empty list.
 */
@Serializable
data class WotToml(
    val enabled: Boolean? = null,
    val primary_observer: String? = null,
    val spam_influence_cutoff: Double? = null,
    val gate_writes: Boolean? = null,
    val gate_writes_exempt_kinds: List<Int>? = null,
    val tier_rule: List<WotTierRuleToml> = emptyList(),
)
