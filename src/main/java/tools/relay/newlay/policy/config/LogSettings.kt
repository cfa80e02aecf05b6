/*
 * Holds a log level name and a spider status interval in seconds, each defaulting to a companion
 * constant.
 */
package tools.relay.newlay.policy.config

data class LogSettings(
    val level: String = DEFAULT_LEVEL,
    val spiderStatusIntervalSecs: Int = DEFAULT_SPIDER_STATUS_INTERVAL_SECS,
) {
    companion object {
        const val DEFAULT_LEVEL = "info"
        const val DEFAULT_SPIDER_STATUS_INTERVAL_SECS = 30

        val VALID_LEVELS: Set<String> = setOf("trace", "debug", "info", "warn", "error")

        /**
         * Instance with both defaults.
         */
        val DEFAULT: LogSettings = LogSettings()
    }
}
