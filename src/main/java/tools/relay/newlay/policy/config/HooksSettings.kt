package tools.relay.newlay.policy.config

/**
 * Hooks config. `enabled` is off by default.
 */
data class HooksSettings(
    val enabled: Boolean = false,
) {
    companion object {
        /**
         * Equal to HooksSettings(), because enabled already defaults to false.
         */
        val DISABLED: HooksSettings = HooksSettings()
    }
}
