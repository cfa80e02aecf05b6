package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Per-IP abuse caps as read from the TOML config. Absent keys stay null.
 */
@Serializable
data class IpGateToml(
    val max_connections_per_ip: Int? = null,
    val connect_attempts_per_min: Int? = null,
    val events_per_min_per_ip: Int? = null,
)
