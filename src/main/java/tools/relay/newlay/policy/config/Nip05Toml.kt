/*
 * Serializable NIP-05 config with a nullable enabled flag and a string-to-string names map.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class Nip05Toml(
    val enabled: Boolean? = null,
    val names: Map<String, String> = emptyMap(),
)
