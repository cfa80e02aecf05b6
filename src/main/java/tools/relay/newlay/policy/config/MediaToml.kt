/*
 * Serializable media options; each field stays null when the input omits it.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class MediaToml(
    val enabled: Boolean? = null,
    val max_size_bytes: Long? = null,
    val require_get_auth: Boolean? = null,
)
