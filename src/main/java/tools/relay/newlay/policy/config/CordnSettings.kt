package tools.relay.newlay.policy.config

/**
 * Resolved `[cordn]` settings. [enabled] is the master switch; [mode]
 * selects the backend.
 */
data class CordnSettings(
    /** Master switch. Default off — Cordn is opt-in. */
    val enabled: Boolean = false,
    /** Where the coordinator runs. [CordnMode.EMBEDDED] (the default)
     *  runs it in-process; [CordnMode.OPEN] opens the RPC routes
     *  without running the coordinator agents here. */
    val mode: CordnMode = CordnMode.EMBEDDED,
    /** Path to the identity-key file, if any. */
    val identityKeyFile: String? = null,
    /** LMDB data directory. */
    val dataDir: String? = null,
    /** LMDB map size in MB (default 4 GiB). */
    val mapSizeMb: Long = 4096L,
    /** Used-KeyPackage retention window, days. */
    val retentionDays: Int = 30,
    /** Per-identity live-published KeyPackage cap. */
    val maxKeyPackagesPerIdentity: Int = 100,
    /** Per-identity live-published last-resort cap. */
    val maxLastResortPerIdentity: Int = 5,
    /** Per-IP request rate (token bucket), requests/min. */
    val ratePerMin: Int = 120,
    /** Token-bucket burst capacity for the request rate. */
    val rateBurst: Int = 30,
    /** Whether to also rate-limit on inbound bytes per IP. On by default. */
    val inboundByteLimitEnabled: Boolean = true,
    /** Inbound-byte limit per IP, bytes/min (default 32 MiB/min). */
    val inboundBytesPerMin: Long = 33_554_432L,
    /** Inbound-byte token-bucket burst (default 8 MiB). */
    val inboundBytesBurst: Long = 8_388_608L,
    /** Concurrent-request cap. */
    val maxConcurrentRequests: Int = 32,
    /** Largest page a paging read may request. */
    val maxPageSize: Int = 500,
    /** Optional paywall tier label. */
    val tier: String? = null,
    /** Single relay URL, if configured. */
    val relayUrl: String? = null,
    /** Relay URLs the coordinator is reachable at. */
    val relays: List<String> = emptyList(),
    /** Re-announce period, seconds. Default 24 h. */
    val announceIntervalSecs: Long = 24L * 60L * 60L,
    /** Display fields the service announcement advertises. */
    val profileName: String? = null,
    val profileAbout: String? = null,
    val profilePicture: String? = null,
    /** Relay set the announcer advertises. */
    val announceRelays: List<String> = emptyList(),
) {
    /** Whether the coordinator runs in-process: enabled and not in open mode. */
    val runsCoordinator: Boolean get() = enabled && mode != CordnMode.OPEN

    /** Whether the RPC routes are mounted: enabled and not in embedded mode. */
    val openRpc: Boolean get() = enabled && mode != CordnMode.EMBEDDED

    /**
     * DISABLED has enabled false, so runsCoordinator and openRpc are both false whatever the mode.
     * With enabled set, EMBEDDED gives runsCoordinator true and openRpc false, and OPEN gives the
     * reverse. A mode that is neither EMBEDDED nor OPEN would make both true. The two list
     * ceilings are independent constants of equal value, so changing one leaves the other at 16.
     */
    companion object {
        /** Ceiling on the announce relay list. */
        const val MAX_ANNOUNCE_RELAYS = 16

        /** Ceiling on the relay list. */
        const val MAX_RELAYS = 16

        /** The disabled default, equal to `CordnSettings()`. */
        val DISABLED = CordnSettings()
    }
}
