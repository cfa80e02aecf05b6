package tools.relay.newlay.client

import kotlin.random.Random

/**
 * Capped exponential reconnect backoff with proportional jitter.
 *
 *   delay(n) where n is the consecutive-failure count (1 for the first retry)
 *     = min(cap, base · 2^(n-1)) + jitter
 *
 * @param base the first-retry delay in milliseconds. Must be > 0.
 * @param cap the maximum delay in milliseconds. Must be ≥ base.
 * @param jitter the non-negative jitter fraction. The actual jitter is uniform over
 * [0, min(cap, base · 2^(n-1)) · jitter]; jitter=0.0 gives deterministic backoff, jitter=0.5
 * gives a 0–50% spread.
 * @param random injectable for deterministic tests; production uses the default.
 */
class BackoffPolicy(
    val baseMillis: Long = 1_000L,
    val capMillis: Long = 300_000L,  // 5 minutes
    val jitter: Double = 0.5,
    private val random: Random = Random.Default,
) {
    /**
     * These checks run once at construction, so delayMillis never has to handle a zero base, an
     * inverted cap or negative jitter.
     */
    init {
        require(baseMillis > 0) { "baseMillis must be positive" }
        require(capMillis >= baseMillis) { "capMillis must be >= baseMillis" }
        require(jitter >= 0.0) { "jitter must be non-negative" }
    }

    /**
     * Compute the delay (in milliseconds) before the [consecutiveFailures]-th retry.
     * Failure count is 1-indexed (the first failure waits ~[baseMillis] plus jitter).
     */
    fun delayMillis(consecutiveFailures: Int): Long {
        require(consecutiveFailures >= 1) { "consecutiveFailures must be >= 1" }
        // Failure 1 maps to shift 0, so the first retry waits baseMillis before jitter; with
        // defaults, failure 4 gives 1000 shl 3 = 8000 ms.
        val shift = consecutiveFailures - 1
        // Cap shift and check against cap before shifting to avoid Long overflow.
        val capped: Long =
            if (shift < 62 && baseMillis <= capMillis shr shift) {
                (baseMillis shl shift).coerceAtMost(capMillis)
            } else {
                // Reached once doubling would pass the cap or shift reaches 62, so a large failure
                // count yields capMillis instead of overflowing.
                capMillis
            }
        // Jitter only adds, so the result ranges from capped to capped·(1 + jitter); with capped
        // 8000 and jitter 0.5, it falls in [8000, 12000).
        return capped + (capped * jitter * random.nextDouble()).toLong()
    }
}
