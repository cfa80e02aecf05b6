/*
 * Serializable status settings whose fields stay null when left unset.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class StatusToml(
    val enabled: Boolean? = null,
    val show_relays: Boolean? = null,
)
