/*
 * Holds an on-off flag with event, burst, byte and per-IP limits.
 */
package tools.relay.newlay.policy.config

data class WotExemptLimits(
    val enabled: Boolean = true,
    val eventsPerMin: Int = 3_600,
    val eventsBurst: Int = 900,
    val bytesPerMin: Long = 48L * 1024 * 1024,
    val eventsPerMinPerIp: Int = 3_600,
) {
    companion object {
        /**
         * Instance with all defaults, where bytesPerMin is 50,331,648.
         */
        val DEFAULT = WotExemptLimits()
    }
}
