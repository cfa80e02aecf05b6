package tools.relay.newlay.spider

import tools.relay.newlay.client.SyncConfig

/** LMDB-spider tuning. */
class SpiderEngineConfig(
    val debounceMillis: Long = 60_000,
    val watermarkOverlapSeconds: Long = 5 * 60,
    val watermarkFlushEveryEvents: Int = 500,
    val flushIntervalMillis: Long = 30_000,
    /** Consecutive failed connects before a relay is demoted. */
    val demoteAfterFailures: Int = 5,
    val retryCooldownSecs: Long = 3600,
    /** Owner self-refresh cadence. */
    val ownerRefreshSecs: Long = 6 * 3600,
    /** Backfill brand-new stream assignments in [backfillWindowSeconds] windows. */
    val backfill: Boolean = true,
    val backfillWindowSeconds: Long = 86400,
    val syncConfig: SyncConfig = SyncConfig(),
    /** Reconnect delay for long-lived streams after close/error. */
    val streamRetryMillis: Long = 15_000,
    /** Tolerated future skew for watermarks (seconds). */
    val futureSkewSeconds: Long = 600,
)
