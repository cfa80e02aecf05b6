package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.negentropy.Negentropy

/**
 * Owns the per-connection NIP-77 negentropy sessions (the `subId -> engine`
 * map, its locking and its idle sweep).
 *
 * Sessions are per-connection state held in memory only.
 *
 * Memory is bounded by construction:
 *  - **Item budget:** [maxItemsPerSession] caps one session's filter result set;
 *    [maxItemsPerConnection] caps the SUM across a connection's concurrent
 *    sessions, so even N parallel sessions can't overrun the budget.
 *  - **TTL:** a session idle for at least [idleTimeoutMillis] (between client
 *    rounds) is expired by [expireIdle].
 *
 * A coroutine [Mutex] guards the map.
 */
class NegSessionManager(
    /** Max items a single negentropy session (one filter result set) may materialise. */
    val maxItemsPerSession: Int = DEFAULT_MAX_ITEMS_PER_SESSION,

    /**
     * Max SUM of items across ONE connection's concurrent sessions. Bounds total
     * memory even when the client opens several sessions in parallel; separate from
     * [maxItemsPerSession]. Defaults accommodate ~2 concurrent max-size sessions.
     */
    val maxItemsPerConnection: Int = DEFAULT_MAX_ITEMS_PER_CONNECTION,

    /** Inactivity TTL (ms): a session untouched this long (between client rounds) expires. */
    val idleTimeoutMillis: Long = DEFAULT_IDLE_TIMEOUT_MILLIS,

    /** Negentropy frame size limit (bytes). */
    val frameSizeLimit: Int = DEFAULT_FRAME_SIZE_LIMIT,

    private val nowMillis: () -> Long = ::currentWallclockMillis,
) {
    /**
     * itemCount is fixed at open and is what admissionCap sums; only lastActivityMillis changes
     * afterwards.
     */
    private class Session(val engine: Negentropy, val itemCount: Int, var lastActivityMillis: Long)

    init {
        require(maxItemsPerSession > 0) { "maxItemsPerSession must be positive" }
        require(maxItemsPerConnection > 0) { "maxItemsPerConnection must be positive" }
        require(idleTimeoutMillis > 0) { "idleTimeoutMillis must be positive" }
    }

    private val mutex = Mutex()
    private val sessions = HashMap<Long, LinkedHashMap<String, Session>>()

    /** How often the owner should call [expireIdle]: a quarter of the TTL, clamped to [25 ms, 30 s]. */
    val sweepIntervalMillis: Long = (idleTimeoutMillis / 4).coerceIn(25L, 30_000L)

    /**
     * Counts sessions across all connections, not items.
     */
    suspend fun sessionCount(): Int = mutex.withLock { sessions.values.sumOf { it.size } }

    /**
     * How many MORE items a new session for [connId] may materialise: the lesser
     * of the per-session cap and the connection's remaining item budget, never
     * below 0. `0` means the connection is out of budget.
     */
    suspend fun admissionCap(connId: Long): Int = mutex.withLock {
        val used = sessions[connId]?.values?.sumOf { it.itemCount.toLong() } ?: 0L
        // Worked in Long because maxItemsPerConnection minus used can go negative when sessions
        // opened without checking the cap. Example: per-connection 2,000,000 with 1,500,000 used
        // leaves min(1,000,000, 500,000) = 500,000.
        minOf(maxItemsPerSession.toLong(), maxItemsPerConnection - used)
            .coerceAtLeast(0L).toInt()
    }

    suspend fun open(connId: Long, subId: String, itemCount: Int, engine: Negentropy) {
        mutex.withLock {
            // Reopening an existing subId replaces that session, its engine and its item count,
            // and restarts its idle clock.
            sessions.getOrPut(connId) { LinkedHashMap() }[subId] =
                Session(engine, itemCount, nowMillis())
        }
    }

    /**
     * The live engine for ([connId], [subId]), or null if no such open session.
     * A successful fetch counts as activity (bumps the idle-TTL clock).
     */
    suspend fun engineFor(connId: Long, subId: String): Negentropy? = mutex.withLock {
        val s = sessions[connId]?.get(subId) ?: return@withLock null
        s.lastActivityMillis = nowMillis()
        s.engine
    }

    /**
     * Clears one session's engine state. Idempotent; returns whether a session
     * was removed.
     */
    suspend fun close(connId: Long, subId: String): Boolean = mutex.withLock {
        val map = sessions[connId] ?: return@withLock false
        val removed = map.remove(subId) != null
        // Same cleanup as in expireIdle; removing an unknown subId still returns false.
        if (map.isEmpty()) sessions.remove(connId)
        removed
    }

    /** Clears ALL of a connection's sessions. */
    suspend fun closeAll(connId: Long) {
        // Drops the whole inner map at once, so no empty entry is left behind.
        mutex.withLock { sessions.remove(connId) }
    }

    /**
     * Expires [connId]'s sessions idle for at least [idleTimeoutMillis] (TTL on
     * time-between-client-rounds). Returns the expired ids; empty when none expired.
     */
    suspend fun expireIdle(connId: Long): List<String> = mutex.withLock {
        val map = sessions[connId] ?: return@withLock emptyList()
        val now = nowMillis()
        // The keys are copied to a list before removal so the map is not modified while being
        // filtered. At the default 120,000 ms TTL, a session last touched at t=0 expires at any
        // sweep from t=120,000 on.
        val expired = map.filterValues { now - it.lastActivityMillis >= idleTimeoutMillis }.keys.toList()
        expired.forEach { map.remove(it) }
        // Dropping the empty inner map keeps a connection with no sessions from holding an entry,
        // so admissionCap sees 0 used.
        if (map.isEmpty()) sessions.remove(connId)
        expired
    }

    companion object {
        // Lower via ctor for many concurrent low-memory users.
        const val DEFAULT_MAX_ITEMS_PER_SESSION: Int = 1_000_000

        // ~2 concurrent max-size sessions per connection.
        const val DEFAULT_MAX_ITEMS_PER_CONNECTION: Int = 2_000_000

        const val DEFAULT_IDLE_TIMEOUT_MILLIS: Long = 120_000L // 2 min

        // Purely a framing parameter — independent of the item caps.
        const val DEFAULT_FRAME_SIZE_LIMIT: Int = 60_000
    }
}
