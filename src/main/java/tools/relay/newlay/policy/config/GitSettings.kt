package tools.relay.newlay.policy.config

/** The smart-HTTP git host (`[git]`). Disabled by default. */
data class GitSettings(
    val enabled: Boolean = false,
    val dir: String? = null,
    /** Max total packfile bytes a single push may transfer. */
    val maxPackBytes: Long = 256L * 1024 * 1024,
    /** Max total repo size. */
    val maxRepoBytes: Long = 1024L * 1024 * 1024,
    /** Max concurrent repo operations. */
    val concurrency: Int = 8,
    /** Timeout for `info/refs` discovery, in seconds. */
    val infoRefsTimeoutSecs: Int = 120,
    /** Timeout for a pack transfer, in seconds. */
    val packTimeoutSecs: Int = 300,
    /** How often the cache sweeper runs, in seconds. */
    val cacheSweepIntervalSecs: Int = DEFAULT_CACHE_SWEEP_INTERVAL_SECS,
    /** Total byte ceiling for the cache. Default 0 = no size bound. */
    val cacheMaxBytes: Long = 0L,
    /** Packfile count above which a repo is compacted. */
    val compactPackThreshold: Int = DEFAULT_COMPACT_PACK_THRESHOLD,
) {
    /**
     * [DISABLED] equals GitSettings() with every default, so enabled is false.
     */
    companion object {
        val DISABLED: GitSettings = GitSettings()

        /** Default cache sweep interval: 1h. */
        const val DEFAULT_CACHE_SWEEP_INTERVAL_SECS: Int = 3600

        /** Default compaction trigger: a repo with more than 4 packfiles is compacted. */
        const val DEFAULT_COMPACT_PACK_THRESHOLD: Int = 4

        /** Default per-push pack-byte ceiling (256 MiB). */
        const val DEFAULT_MAX_PACK_BYTES: Long = 256L * 1024 * 1024
        /**
         * Default whole-repo ceiling: 1024L * 1024 * 1024 = 1 GiB. The L suffix keeps the product
         * in Long. These DEFAULT_MAX constants repeat the literals used as constructor defaults
         * for maxPackBytes and maxRepoBytes rather than being referenced by them, so changing one
         * does not change the other.
         */
        const val DEFAULT_MAX_REPO_BYTES: Long = 1024L * 1024 * 1024
    }
}
