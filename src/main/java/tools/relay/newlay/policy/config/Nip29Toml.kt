/*
 * Holds optional group policy settings decoded through kotlinx.serialization; each property
 * defaults to null, so any key may be absent from the input.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * With no SerialName annotations, the snake_case property names are the serialized keys.
 */
@Serializable
data class Nip29Toml(
    val enabled: Boolean? = null,
    val allow_unmanaged: Boolean? = null,
    val require_previous: Boolean? = null,
    val min_previous_refs: Int? = null,
    val accept_forks: Boolean? = null,
    val late_publication_window_secs: Long? = null,
    val default_private: Boolean? = null,
    val default_closed: Boolean? = null,
    val default_restricted: Boolean? = null,
    val invite_max_uses: Int? = null,
    val invite_expiry_hours: Int? = null,
)
