package tools.relay.newlay.policy.config

import tools.relay.newlay.core.PubKey

/**
 * One [[wot.tier_rules]] entry, parsed into typed form: pubkeys whose
 * influence as seen by [observer] reaches [influenceThreshold] get [tier].
 */
data class WotTierRuleSpec(
    val observer: PubKey,
    val influenceThreshold: Double,
    val tier: String,
)
