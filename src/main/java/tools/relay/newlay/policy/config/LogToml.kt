/*
 * Serializable log options where null marks a key absent from the input.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

@Serializable
data class LogToml(
    val level: String? = null,
    val spider_status_interval_secs: Int? = null,
)
