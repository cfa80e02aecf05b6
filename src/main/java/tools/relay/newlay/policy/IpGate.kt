package tools.relay.newlay.policy

/**
 * The in-process, per-IP abuse gate. For each source IP it tracks the current open-connection count,
 * three sliding-minute windows (connect attempts, events, lane events) and a single parked-score slot.
 *
 * Decisions:
 *  - [tryConnect] — a sliding-minute connect attempt rate ([IpCaps.connectAttemptsPerMin]), charged
 *    first, then the concurrent connection cap ([IpCaps.maxConnectionsPerIp]).
 *  - [chargeEvent] — events per minute off one IP ([IpCaps.eventsPerMinPerIp]).
 *  - [chargeLaneEvent] — a separate per-minute lane budget off one IP, with its limit supplied by the
 *    caller, kept in its own window so it is tunable independently of [chargeEvent].
 *  - [parkScore]/[parkedScore] — a score parked against an IP that stays readable for
 *    [scoreParkTtlMinutes] minutes.
 *
 * State is split across shards, each a [HashMap] guarded by its own monitor, so read-modify-write of
 * an entry is atomic under the shard lock without serializing the whole gate onto one monitor.
 *
 * Time is injected ([nowMillis]), never read from a wall clock inside this class; windows advance
 * minute-by-minute off the caller's time.
 *
 * An [Entry] is removed by [disconnect], or by a once-per-minute sweep of its shard, once its IP has no open connections, all its rate windows are
 * stale and it holds no fresh parked score.
 */
class IpGate(
    maxConnectionsPerIp: Int = 8,
    connectAttemptsPerMin: Int = 60,
    eventsPerMinPerIp: Int = 600,
    val blockedIps: Set<String> = emptySet(),
    /** Dynamic per-IP block feed. */
    val dynamicBlocked: (String) -> Boolean = { false },
    /** Live caps snapshot: read once per decision. */
    private val caps: () -> IpCaps = { IpCaps(maxConnectionsPerIp, connectAttemptsPerMin, eventsPerMinPerIp) },
    shardCount: Int = 64,
    private val scoreParkTtlMinutes: Long = 30L,
) {
    enum class ConnectDecision { Allowed, Blocked, TooManyConnections, AttemptRateExceeded }

    fun tryConnect(ip: String, nowMillis: Long): ConnectDecision {
        // Block checks run before any entry is created or charged, so a blocked IP consumes no
        // attempt budget and leaves no state behind.
        if (ip in blockedIps || dynamicBlocked(ip)) return ConnectDecision.Blocked
        // One snapshot per call: both limits below come from the same caps even if the supplier
        // changes concurrently.
        val c = caps()
        val shard = shardFor(ip)
        return synchronized(shard) {
            sweepShard(shard, nowMillis)
            val entry = shard.map.getOrPut(ip) { Entry() }
            // Attempt-rate charged FIRST, before the concurrency check: an attempt refused for
            // concurrency still uses attempt budget, so a fast reconnect loop stays bounded.
            if (!entry.attempts.tryCharge(nowMillis, c.connectAttemptsPerMin)) {
                ConnectDecision.AttemptRateExceeded
            } else if (entry.openConnections >= c.maxConnectionsPerIp) {
                ConnectDecision.TooManyConnections
            } else {
                // Incremented only on Allowed; every Allowed must be matched by one disconnect to
                // release the slot.
                entry.openConnections += 1
                ConnectDecision.Allowed
            }
        }
    }

    /**
     * Releases one connection slot for [ip]. The entry is removed once no connections remain, all of
     * its rate windows are stale and no parked score is still inside [scoreParkTtlMinutes].
     */
    fun disconnect(ip: String, nowMillis: Long) {
        val shard = shardFor(ip)
        synchronized(shard) {
            val entry = shard.map[ip] ?: return@synchronized
            // Clamped so an extra or unmatched disconnect cannot drive the count negative and
            // grant spare slots later.
            entry.openConnections = (entry.openConnections - 1).coerceAtLeast(0)
            if (entry.openConnections == 0 &&
                entry.attempts.staleAt(nowMillis) &&
                entry.events.staleAt(nowMillis) &&
                entry.laneEvents.staleAt(nowMillis) &&
                !entry.parkFresh(nowMillis / 60_000L, scoreParkTtlMinutes)
            ) {
                // Nothing to preserve: no open socket, all rate windows idle, and no fresh park.
                shard.map.remove(ip)
            }
        }
    }

    /**
     * Parks [score] against [ip] from [nowMillis] forward; it is returned by [parkedScore] for
     * [scoreParkTtlMinutes] minutes.
     */
    fun parkScore(ip: String, score: Int, nowMillis: Long) {
        val shard = shardFor(ip)
        synchronized(shard) {
            sweepShard(shard, nowMillis)
            val entry = shard.map.getOrPut(ip) { Entry() }
            entry.parkedScore = score
            // Minute granularity: with a 30-minute TTL, a park at minute m stays fresh through
            // minute m+29.
            entry.parkedAtMinute = nowMillis / 60_000L
        }
    }

    /** Returns the still-fresh parked score, or null if none was ever parked / the TTL has elapsed. */
    fun parkedScore(ip: String, nowMillis: Long): ParkedScore? {
        val currentMinute = nowMillis / 60_000L
        val shard = shardFor(ip)
        return synchronized(shard) {
            val entry = shard.map[ip] ?: return@synchronized null
            // The age reported is in whole minutes, so a park made a few seconds ago reads as 0.
            if (!entry.parkFresh(currentMinute, scoreParkTtlMinutes)) null
            else ParkedScore(entry.parkedScore, currentMinute - entry.parkedAtMinute)
        }
    }

    /** True if another charge against this IP's own event budget is allowed this minute. */
    fun chargeEvent(ip: String, nowMillis: Long): Boolean {
        // Capture the cap value before the lock.
        val cap = caps().eventsPerMinPerIp
        val shard = shardFor(ip)
        return synchronized(shard) {
            sweepShard(shard, nowMillis)
            val entry = shard.map.getOrPut(ip) { Entry() }
            entry.events.tryCharge(nowMillis, cap)
        }
    }

    /**
     * True if another charge against [ip]'s own lane budget is allowed this minute. A [limit] of 0 or
     * less means no per-IP lane cap at all.
     */
    fun chargeLaneEvent(ip: String, nowMillis: Long, limit: Int): Boolean {
        if (limit <= 0) return true
        val shard = shardFor(ip)
        return synchronized(shard) {
            sweepShard(shard, nowMillis)
            val entry = shard.map.getOrPut(ip) { Entry() }
            entry.laneEvents.tryCharge(nowMillis, limit)
        }
    }

    /** Current in-flight connection count for [ip]. */
    fun openConnections(ip: String): Int {
        val shard = shardFor(ip)
        return synchronized(shard) { shard.map[ip]?.openConnections ?: 0 }
    }

    /** A parked score and how many minutes ago it was parked. */
    class ParkedScore(val score: Int, val minutesAway: Long)

    /**
     * Weighted sliding-window approximation over minute epochs: the current epoch's count plus the
     * previous epoch's count, scaled by how much of the current minute is still left. Storage stays
     * two counters per window.
     */
    private class Window {
        var current: Int = 0
        var previous: Int = 0
        /**
         * MIN_VALUE marks a window never charged; it makes staleAt true and the first charge start
         * from zero counts.
         */
        var epoch: Long = Long.MIN_VALUE

        fun tryCharge(nowMillis: Long, limit: Int): Boolean {
            val minute = nowMillis / 60_000L
            if (minute != epoch) {
                // Only the minute immediately adjacent to `epoch` still has any weight; anything
                // older has fully rolled out of the window.
                previous = if (minute == epoch + 1L) current else 0
                current = 0
                epoch = minute
            }
            val intoMinute = (nowMillis % 60_000L).toDouble() / 60_000.0
            // Example: limit 60, previous 40, 15s into the minute, current 25 gives 40*0.75+25 =
            // 55, so this charge passes.
            val effective = previous * (1.0 - intoMinute) + current
            // A denied charge does not increment current, so refused calls do not eat budget in
            // this window.
            if (effective + 1.0 > limit) return false
            current += 1
            return true
        }

        /** True once [nowMillis]'s minute is more than two minutes past this window's last epoch. */
        fun staleAt(nowMillis: Long): Boolean {
            val minute = nowMillis / 60_000L
            // Two minutes past epoch, previous has no weight any more, so dropping the window
            // loses nothing.
            return minute > epoch + 2
        }
    }

    private class Entry {
        var openConnections = 0
        val attempts = Window()
        val events = Window()
        /** Lane budget, separate from [events]. */
        val laneEvents = Window()
        // NO_PARK = never parked.
        var parkedScore: Int = NO_PARK
        var parkedAtMinute: Long = 0L

        /** True when this entry holds a park still inside its TTL. */
        fun parkFresh(currentMinute: Long, ttlMinutes: Long): Boolean =
            parkedScore != NO_PARK && currentMinute - parkedAtMinute < ttlMinutes
    }

    /** One shard: a plain map guarded by synchronizing on the shard itself. */
    private class Shard { val map = HashMap<String, Entry>(); var sweptMinute: Long = Long.MIN_VALUE }
    private val shards: Array<Shard> = Array(shardCount.coerceAtLeast(1)) { Shard() }
    // Masking the sign bit keeps the index non-negative, including for a hash of Int.MIN_VALUE
    // where abs would not.
    private fun shardFor(ip: String): Shard = shards[(ip.hashCode() and Int.MAX_VALUE) % shards.size]

    /** Called under the shard lock: at most once per minute, drops entries with nothing to preserve. */
    private fun sweepShard(shard: Shard, nowMillis: Long) {
        val minute = nowMillis / 60_000L
        if (minute == shard.sweptMinute) return
        shard.sweptMinute = minute
        shard.map.values.removeAll { e ->
            e.openConnections == 0 && e.attempts.staleAt(nowMillis) && e.events.staleAt(nowMillis) &&
                e.laneEvents.staleAt(nowMillis) && !e.parkFresh(minute, scoreParkTtlMinutes)
        }
    }

    private companion object {
        const val NO_PARK = -1
    }
}
