package tools.relay.newlay.policy

import kotlin.math.max

/**
 * A keyed token-bucket limiter: given a key, charges one request plus a byte cost against that key's
 * own hourly budget, denying (without charging either half) if the bucket cannot cover both. Time is
 * injected as `nowMillis`, exactly like [IpGate].
 *
 * Buckets refill proportionally to elapsed time, capped at one hour's budget. Storage per key is
 * fixed (`requests`/`bytes` plus one `lastMillis` timestamp).
 *
 * Keys are spread across shards, each a [HashMap] guarded by its own monitor. When a shard reaches
 * [maxKeysPerShard] keys, entries idle for at least an hour are evicted before the lookup.
 *
 * A capacity of 0 disables that half of the check.
 */
class KeyedRateLimiter(
    val requestsPerHour: Long,
    val bytesPerHour: Long,
    shardCount: Int = 64,
    private val maxKeysPerShard: Int = 1024,
) {
    sealed class Decision {
        data object Allowed : Decision()
        data class Denied(val retryAfterSeconds: Long) : Decision()
    }

    private class Entry(var requests: Double, var bytes: Double, var lastMillis: Long)
    private class Shard { val map = HashMap<String, Entry>() }

    init {
        require(requestsPerHour >= 0) { "requestsPerHour must be >= 0" }
        require(bytesPerHour >= 0) { "bytesPerHour must be >= 0" }
    }

    private val shards: Array<Shard> = Array(shardCount.coerceAtLeast(1)) { Shard() }
    private fun shardFor(key: String): Shard = shards[(key.hashCode() and Int.MAX_VALUE) % shards.size]

    fun tryAcquire(key: String, bytes: Long, nowMillis: Long): Decision {
        require(bytes >= 0) { "bytes must be >= 0" }
        val shard = shardFor(key)
        synchronized(shard) {
            // Evict idle keys only once the shard is already at `maxKeysPerShard`.
            if (shard.map.size >= maxKeysPerShard) evictIdle(shard, nowMillis)
            // A first-seen key starts with a full hour's budget, not an empty bucket.
            val e = shard.map.getOrPut(key) { Entry(requestsPerHour.toDouble(), bytesPerHour.toDouble(), nowMillis) }
            refill(e, nowMillis)
            val reqShort = if (requestsPerHour > 0) 1.0 - e.requests else 0.0
            val bytesShort = if (bytesPerHour > 0) bytes.toDouble() - e.bytes else 0.0
            // Both halves must fit before either is charged, so a denial leaves the bucket
            // untouched.
            if (reqShort <= 0 && bytesShort <= 0) {
                if (requestsPerHour > 0) e.requests -= 1.0
                if (bytesPerHour > 0) e.bytes -= bytes.toDouble()
                return Decision.Allowed
            }
            // A cost larger than a full bucket can never be covered, so the longest wait is
            // reported.
            if (bytesPerHour > 0 && bytes > bytesPerHour) {
                return Decision.Denied(HOUR_SECONDS)
            }
            val waitReq = if (reqShort > 0) (reqShort / requestsPerHour) * HOUR_SECONDS.toDouble() else 0.0
            val waitBytes = if (bytesShort > 0) (bytesShort / bytesPerHour) * HOUR_SECONDS.toDouble() else 0.0
            // Example: 3600 requests per hour with 0.5 tokens left gives a 0.5s wait, truncated to
            // 0 and raised to 1.
            val retry = max(waitReq, waitBytes).toLong().coerceIn(1L, HOUR_SECONDS)
            return Decision.Denied(retry)
        }
    }

    /** Live key count across all shards — exposed for tests/diagnostics. */
    fun trackedKeys(): Int = shards.sumOf { shard -> synchronized(shard) { shard.map.size } }

    private fun refill(e: Entry, nowMillis: Long) {
        val elapsed = nowMillis - e.lastMillis
        // A clock that moves backwards adds nothing and keeps lastMillis, so the next forward step
        // is measured from the later time.
        if (elapsed <= 0) return
        val frac = elapsed.toDouble() / HOUR_MILLIS
        // Example: 100 per hour after 30 idle minutes adds 50, capped at 100.
        e.requests = minOf(requestsPerHour.toDouble(), e.requests + frac * requestsPerHour)
        e.bytes = minOf(bytesPerHour.toDouble(), e.bytes + frac * bytesPerHour)
        e.lastMillis = nowMillis
    }

    /**
     * Drops entries untouched for a full hour. Called only from [tryAcquire] when the shard has hit
     * its cap. Such a key's bucket would have refilled to full anyway, so dropping it loses nothing.
     */
    private fun evictIdle(shard: Shard, nowMillis: Long) {
        val it = shard.map.entries.iterator()
        while (it.hasNext()) {
            if (nowMillis - it.next().value.lastMillis >= 3_600_000L) it.remove()
        }
    }

    private companion object {
        const val HOUR_SECONDS: Long = 3_600L
        const val HOUR_MILLIS: Double = 3.6e6
    }
}
