/*
 * Holds status flags: enabled by default, with relays hidden by default.
 */
package tools.relay.newlay.policy.config

data class StatusSettings(
    val enabled: Boolean = true,
    val showRelays: Boolean = false,
) {
    companion object {
        val DEFAULT = StatusSettings()
    }
}
