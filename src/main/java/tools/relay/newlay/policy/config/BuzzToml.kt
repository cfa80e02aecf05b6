/*
 * Holds optional settings decoded with kotlinx.serialization; each field defaults to null, so a
 * key absent from the input stays null.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * The snake_case property names act as the serialized keys, since no SerialName annotation renames
 * them.
 */
@Serializable
data class BuzzToml(
    val enabled: Boolean? = null,
    val owner: String? = null,
    val require_membership: Boolean? = null,
    val pairing_enabled: Boolean? = null,
    val pairing_relay_url: String? = null,
    val ephemeral_ttl_override: Int? = null,
    val reaper_interval_secs: Long? = null,
    val huddle_audio: Boolean? = null,
    val huddle_max_peers: Int? = null,
)
