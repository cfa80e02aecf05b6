package tools.relay.newlay.policy.config

/**
 * Parsed server config. The `init` block enforces that at least one
 * canonical URL is supplied.
 */
data class RelaySettings(
    val urls: List<String>,
    val identityKeyFile: String? = null,
    val dataDir: String = "./data",
    val listenHost: String = "0.0.0.0",
    val listenPort: Int = 7777,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val software: String? = null,
    val realIpHeader: String? = null,
    val mode: RelayMode = RelayMode.OPEN,
    /**
     * Override the read-privacy mode. Defaults derive from [mode] when null —
     * OPEN=OPEN, CONCORD=OPEN, NIP17=RECIPIENT_GATED.
     */
    val readPrivacyOverride: ReadPrivacy? = null,
    /** Override giftwrap deletion policy. Defaults: OPEN=HONOR, CONCORD=PREVENT, NIP17=HONOR. */
    val giftwrapDeletionOverride: GiftwrapDeletion? = null,
    val giftwrapKinds: Set<Int> = DEFAULT_GIFTWRAP_KINDS,
) {
    init {
        require(urls.isNotEmpty()) { "relay must have at least one canonical url" }
    }

    /**
     * Never throws, because init rejects an empty list. The first entry is the canonical URL.
     */
    val canonicalUrl: String get() = urls.first()

    val readPrivacy: ReadPrivacy get() = readPrivacyOverride
        ?: when (mode) {
            RelayMode.NIP17 -> ReadPrivacy.RECIPIENT_GATED
            RelayMode.OPEN, RelayMode.CONCORD -> ReadPrivacy.OPEN
        }

    /**
     * A non-null override wins whatever the mode. Without one, only CONCORD prevents deletion.
     */
    val giftwrapDeletion: GiftwrapDeletion get() = giftwrapDeletionOverride
        ?: when (mode) {
            RelayMode.NIP17, RelayMode.OPEN -> GiftwrapDeletion.HONOR
            RelayMode.CONCORD -> GiftwrapDeletion.PREVENT
        }

    companion object {
        val DEFAULT_GIFTWRAP_KINDS: Set<Int> = setOf(1059)
    }
}
