/*
 * Bridge settings that default to disabled with an auth token required; DISABLED holds exactly
 * those defaults.
 */
package tools.relay.newlay.policy.config

data class BridgeSettings(
    val enabled: Boolean = false,
    val requireAuthToken: Boolean = true,
) {
    companion object {
        val DISABLED = BridgeSettings()
    }
}
