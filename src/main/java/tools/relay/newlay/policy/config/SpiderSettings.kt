package tools.relay.newlay.policy.config

/**
 * Spider configuration. The spider is OFF by default (`owners` empty).
 */
data class SpiderSettings(
    val owners: List<SpiderOwnerSpec> = emptyList(),
    val seedRelays: List<String> = emptyList(),
    val backfillDays: Int = 1,
    val authKey: String? = null,
    val retryCooldownSecs: Long = 3600,
    val ownerRefreshSecs: Long = 21600,
) {
    /**
     * Only a non-empty owners list turns the spider on; seed relays or an auth key alone do
     * nothing.
     */
    val isActive: Boolean get() = owners.isNotEmpty()

    companion object {
        // Shared all-defaults instance, which is inactive because owners is empty.
        val DISABLED = SpiderSettings()
    }
}
