/*
 * Holds three optional settings, each null unless the decoded input supplies it.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class Nip43Toml(
    val member_tier: String? = null,
    val invite_max_uses: Int? = null,
    val invite_expiry_hours: Int? = null,
)
