package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a key left out of the TOML decodes as null
 * rather than failing, and null stays distinguishable from an explicit false or zero. Property
 * names keep snake_case so they match the TOML keys exactly; renaming one in Kotlin changes the
 * key it reads.
 */
@Serializable
data class BlossomToml(
    val enabled: Boolean?                 = null,
    val dir: String?                      = null,
    val max_size_bytes: Long?             = null,
    val list_requires_auth: Boolean?      = null,
    val upload_requires_membership: Boolean? = null,
    val mirror_enabled: Boolean?          = null,
    /** Public base URL that blob URLs are anchored to. */
    val public_base_url: String?          = null,
    /** CORDN shared-deployment mode switch. */
    val cordn_mode: Boolean?              = null,
    /** CORDN-mode per-blob ceiling (bytes). */
    val cordn_max_blob_bytes: Long?       = null,
    /** CORDN-mode storage budget (bytes). */
    val cordn_quota_bytes: Long?          = null,
    /** CORDN-mode blob-count budget. */
    val cordn_quota_blobs: Long?          = null,
    /** CORDN-mode aggregate storage ceiling (bytes). */
    val cordn_total_bytes: Long?          = null,
    /** CORDN-mode idle TTL in days. */
    val cordn_idle_ttl_days: Long?        = null,
    /** CORDN-mode per-source-IP upload budget per hour. */
    val cordn_ip_uploads_per_hour: Long?  = null,
    /** CORDN-mode per-source-IP byte budget per hour. */
    val cordn_ip_bytes_per_hour: Long?    = null,
    /** CORDN-mode opt-in for media blobs. */
    val allow_cordn_media: Boolean?       = null,
    /** CORDN-mode per-blob ceiling for media blobs (bytes). */
    val cordn_media_max_blob_bytes: Long? = null,
    /** CORDN-mode aggregate media budget (bytes). */
    val cordn_media_total_bytes: Long?    = null,
    /** CORDN-mode TTL for media in days. */
    val cordn_media_ttl_days: Long?       = null,
)
