package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Optional `[limits.wot_exempt]` block: per-minute and burst-bucket caps for
 * pubkeys that WoT exempts. Every field is optional.
 */
@Serializable
data class WotExemptLimitsToml(
    val enabled: Boolean? = null,
    val events_per_min: Int? = null,
    val events_burst: Int? = null,
    val bytes_per_min: Long? = null,
    val events_per_min_per_ip: Int? = null,
)
