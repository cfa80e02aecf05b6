package tools.relay.newlay.policy

/**
 * Token bucket over a monotonic nanosecond clock. [ratePerMin] whole tokens refill per minute up
 * to [burst] whole tokens; charges and refunds are in milli-tokens (1000 per token), so a frame of
 * n bytes can be charged n × 1000 against a bytes-per-minute bucket. Starts full. The time is
 * passed in on each call; the bucket reads no clock. Not thread-safe: one connection owns it.
 */
class TokenBucket(ratePerMin: Long, burst: Long) {
    private var milliPerNano = 0.0
    private var capacity = 0.0
    private var level: Double
    /** Time of the last refill; MIN_VALUE until the first timed call. */
    private var lastNs = Long.MIN_VALUE

    init {
        setRate(ratePerMin, burst)
        level = capacity
    }

    private fun setRate(ratePerMin: Long, burst: Long) {
        milliPerNano = maxOf(0L, ratePerMin) * MILLI / NANOS_PER_MIN
        capacity = maxOf(0L, burst) * MILLI
    }

    private fun refill(nowNs: Long) {
        // A clock going backwards adds nothing.
        if (lastNs != Long.MIN_VALUE && nowNs > lastNs) {
            level = minOf(capacity, level + (nowNs - lastNs) * milliPerNano)
        }
        if (lastNs == Long.MIN_VALUE || nowNs > lastNs) lastNs = nowNs
    }

    /** Takes [milliTokens] if the bucket holds that many at [nowNs]; a denied charge takes nothing. */
    fun tryCharge(milliTokens: Long, nowNs: Long): Boolean {
        refill(nowNs)
        if (level < milliTokens) return false
        level -= milliTokens
        return true
    }

    /** Gives back [milliTokens] from an earlier charge, never above capacity. */
    fun refund(milliTokens: Long) {
        level = minOf(capacity, level + milliTokens)
    }

    /**
     * Switches to a new rate and burst: time up to [nowNs] refills at the old rate, and a level
     * above the new burst is cut down to it.
     */
    fun retune(ratePerMin: Long, burst: Long, nowNs: Long) {
        refill(nowNs)
        setRate(ratePerMin, burst)
        level = minOf(level, capacity)
    }

    private companion object {
        const val MILLI = 1000.0
        const val NANOS_PER_MIN = 60_000_000_000.0
    }
}
