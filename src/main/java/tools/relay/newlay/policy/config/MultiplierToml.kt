/*
 * Serializable pair of optional min and max doubles, each null when omitted.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class MultiplierToml(
    val min: Double? = null,
    val max: Double? = null,
)
