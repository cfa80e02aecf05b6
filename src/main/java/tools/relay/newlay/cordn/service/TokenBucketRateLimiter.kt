package tools.relay.newlay.cordn.service

/**
 * Per-key token-bucket limiter with idle eviction. Domain-neutral: `refillPerMinute` tokens
 * are added per 60 s up to `burst`, and the cost and the current time are supplied per call,
 * which keeps the class clock-free and unit-testable.
 *
 * **Concurrency:** the operations read-modify-write a plain `LinkedHashMap`, so [check], [sweep]
 * and [size] must be serialized by the owner.
 */
internal class TokenBucketRateLimiter(
    private val enabled: Boolean,
    refillPerMinute: Long,
    burst: Long,
    private val idleTtlMs: Long = 3_600_000L,
) {
    // Period between idle-bucket sweeps, capped at SWEEP_INTERVAL_CAP_MS. A non-positive
    // idleTtlMs disables eviction entirely (maybeSweep guard).
    private val sweepIntervalMs: Long = minOf(idleTtlMs, SWEEP_INTERVAL_CAP_MS)

    // Computed once from the constructor arguments.
    private val burstDouble = maxOf(0L, burst).toDouble()
    /**
     * Example: 60 per minute gives 0.001 tokens per ms, one token a second; a negative rate means
     * no refill.
     */
    private val refillTokensPerMs = (maxOf(0L, refillPerMinute) / 60_000.0)
    private val buckets = LinkedHashMap<String, Bucket>()
    private var lastSweepAt: Long? = null

    fun check(
        key: String,
        now: Long,
        cost: Long = 1L,
    ): Boolean {
        // When disabled every call is allowed, and no buckets are created or swept.
        if (!enabled) return true
        maybeSweep(now)
        // A non-positive cost, or one larger than the bucket can ever hold, is always denied.
        if (!(cost > 0) || cost.toDouble() > burstDouble) return false
        val requestTokens = cost.toDouble()
        val bucket = buckets[key]
        if (bucket == null) {
            // First sight of this key: the bucket starts full and pays for this request at once,
            // leaving `burst − cost`.
            buckets[key] =
                Bucket(
                    tokens = burstDouble - requestTokens,
                    lastRefillAt = now,
                    lastSeenAt = now,
                )
            return true
        }
        // Clamp elapsed time at zero so a clock going backwards can't remove tokens.
        // `tokens` is mutated in place, so the map entry updates without a re-put.
        val elapsedMs = maxOf(0L, now - bucket.lastRefillAt)
        // Example: burst 10, 2 tokens left, 3000 ms at 0.001/ms gives 5; the total never exceeds
        // burst.
        val availableTokens = minOf(burstDouble, bucket.tokens + elapsedMs * refillTokensPerMs)
        bucket.lastRefillAt = now
        bucket.lastSeenAt = now
        // A denied call charges nothing but still moves lastRefillAt, so elapsed time is not
        // counted twice, and lastSeenAt, so the key is not evicted while it keeps calling.
        if (availableTokens < requestTokens) {
            bucket.tokens = availableTokens
            return false
        }
        bucket.tokens = availableTokens - requestTokens
        return true
    }

    /**
     * Records the sweep time even when eviction is disabled or there is nothing to remove.
     */
    fun sweep(now: Long) {
        lastSweepAt = now
        // A non-positive idleTtlMs disables eviction.
        if (idleTtlMs <= 0 || buckets.isEmpty()) return
        // An evicted key starts again with a full bucket on its next check.
        buckets.entries.removeAll { now - it.value.lastSeenAt >= idleTtlMs }
    }

    /**
     * Counts idle buckets that have not yet been swept.
     */
    val size: Int get() = buckets.size

    private fun maybeSweep(now: Long) {
        if (idleTtlMs <= 0) return
        // Seed on first check without sweeping, then sweep at most once per
        // min(60 s, idleTtl), so the common request path is a cheap timestamp compare.
        val last = lastSweepAt
        if (last == null) {
            lastSweepAt = now
            return
        }
        // With the default one-hour TTL this sweeps every 60 s; a 30 s TTL sweeps every 30 s.
        if (now - last >= sweepIntervalMs) sweep(now)
    }

    private class Bucket(
        var tokens: Double,
        var lastRefillAt: Long,
        var lastSeenAt: Long,
    )

    companion object {
        // Ceiling for the periodic idle-bucket sweep interval (1 minute).
        const val SWEEP_INTERVAL_CAP_MS: Long = 60_000L
    }
}
