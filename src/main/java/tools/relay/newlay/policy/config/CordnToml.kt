package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * `[cordn]` table of the config. Every field is optional; an omitted
 * field defaults to `null`.
 */
@Serializable
data class CordnToml(
    val enabled: Boolean? = null,
    val mode: String? = null,
    val identity_key_file: String? = null,
    val data_dir: String? = null,
    val map_size_mb: Long? = null,
    val retention_days: Int? = null,
    val max_key_packages_per_identity: Int? = null,
    val max_last_resort_per_identity: Int? = null,
    val rate_per_min: Int? = null,
    val rate_burst: Int? = null,
    val inbound_byte_limit_enabled: Boolean? = null,
    val inbound_bytes_per_min: Long? = null,
    val inbound_bytes_burst: Long? = null,
    val max_concurrent_requests: Int? = null,
    val max_page_size: Int? = null,
    val tier: String? = null,
    val relay_url: String? = null,
    val relays: List<String>? = null,
    val announce_interval_secs: Long? = null,
    val profile_name: String? = null,
    val profile_about: String? = null,
    val profile_picture: String? = null,
    val announce_relays: List<String>? = null,
)
