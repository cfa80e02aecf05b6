package tools.relay.newlay.policy.config

/**
 * Media configuration. Opt-in, disabled by default.
 */
data class MediaSettings(
    val enabled: Boolean = false,
    val maxSizeBytes: Long = DEFAULT_MAX_SIZE_BYTES,
    val requireGetAuth: Boolean = false,
) {
    companion object {
        /**
         * 50,000,000 bytes is 50 MB in decimal units, about 47.7 MiB.
         */
        const val DEFAULT_MAX_SIZE_BYTES: Long = 50_000_000L

        /** Media disabled, all other settings at their defaults. */
        val DISABLED: MediaSettings = MediaSettings()
    }
}
