/*
 * Holds per-IP caps on open connections, connect attempts per minute and events per minute.
 */
package tools.relay.newlay.policy.config

/** Per-IP admission caps. */
data class IpGateSettings(
    val maxConnectionsPerIp: Int = 8,
    val connectAttemptsPerMin: Int = 60,
    val eventsPerMinPerIp: Int = 600,
) {
    companion object {
        /**
         * Built only from the constructor defaults: 8, 60 and 600.
         */
        val DEFAULT: IpGateSettings = IpGateSettings()
    }
}
