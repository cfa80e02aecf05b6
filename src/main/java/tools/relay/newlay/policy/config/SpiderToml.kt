/*
 * Holds spider configuration for kotlinx.serialization; absent keys decode to null.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * A missing owner list decodes as an empty list instead of null.
 */
@Serializable
data class SpiderToml(
    val seed_relays: List<String>? = null,
    val backfill_days: Int? = null,
    val auth_key: String? = null,
    val retry_cooldown_secs: Long? = null,
    val owner_refresh_secs: Long? = null,
    val owner: List<SpiderOwnerToml> = emptyList(),
)
