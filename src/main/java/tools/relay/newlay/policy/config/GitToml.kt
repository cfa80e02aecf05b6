/*
 * Declares an optional block of git settings that kotlinx.serialization decodes.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input that leaves out keys still decodes. The names stay
 * snake_case because kotlinx uses them as the serialized keys.
 */
@Serializable
data class GitToml(
    val enabled: Boolean? = null,
    val dir: String? = null,
    val max_pack_bytes: Long? = null,
    val max_repo_bytes: Long? = null,
    val concurrency: Int? = null,
    val info_refs_timeout_secs: Int? = null,
    val pack_timeout_secs: Int? = null,
    val cache_sweep_interval_secs: Int? = null,
    val cache_max_bytes: Long? = null,
    val compact_pack_threshold: Int? = null,
)
