package tools.relay.newlay.client

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * In-memory [PeerHealthSink] keyed by relay URL.
 *
 * All state is owned by atomics so writes from any coroutine and reads from application
 * code are safe without external locking.
 *
 * - Counters use `AtomicLong.addAndGet`.
 * - The EWMA RTT is updated atomically on an `AtomicReference<Double?>`: read current, compute
 *   `α · rtt + (1 − α) · current` (seeded with the first sample), retry until the CAS
 *   succeeds.
 * - `lastError` / `lastConnected` are simple `AtomicReference<String?>` /
 *   `AtomicReference<Long?>` — no append-history.
 */
public class PeerHealth(
    private val ewmaAlpha: Double = 0.2,
) : PeerHealthSink {
    init {
        // Alpha 1.0 keeps only the latest sample, and zero would freeze the average at its first
        // sample, so alpha must be above 0 and at most 1.
        require(ewmaAlpha > 0.0 && ewmaAlpha <= 1.0) { "ewmaAlpha must be in (0, 1]" }
    }

    /**
     * The map is replaced as a whole and never changed in place, so any map returned by get()
     * stays a fixed snapshot and entries are never removed.
     */
    private val entries = AtomicReference<Map<String, Entry>>(emptyMap())

    /** Snapshot of [url]'s counters, or `null` if the client has never touched [url]. */
    public fun snapshot(url: String): PeerHealthSnapshot? = entries.get()[url]?.let(Entry::snapshot)

    /** All known URLs and their snapshots. Returns a fresh map; safe to iterate without locking. */
    public fun all(): Map<String, PeerHealthSnapshot> {
        val current = entries.get()
        // Each entry's counters are read one after another, so a snapshot can mix values from
        // before and after a write that happens at the same time.
        return current.entries.associate { (url, entry) -> url to entry.snapshot() }
    }

    override fun connectSucceeded(
        url: String,
        atMillis: Long,
    ) {
        val e = entry(url)
        e.connectSuccesses.addAndGet(1)
        // lastConnected always holds the time of the most recent success, because a later call
        // overwrites an earlier one.
        e.lastConnected.set(atMillis)
    }

    override fun connectFailed(
        url: String,
        atMillis: Long,
        error: String?,
    ) {
        val e = entry(url)
        e.connectFailures.addAndGet(1)
        // A null error leaves the previous lastError in place, so it reflects the latest non-null
        // error, from a failed connect or a disconnect.
        if (error != null) e.lastError.set(error)
    }

    override fun disconnected(
        url: String,
        atMillis: Long,
        error: String?,
    ) {
        val e = entry(url)
        e.disconnects.addAndGet(1)
        if (error != null) e.lastError.set(error)
    }

    override fun rttSampled(
        url: String,
        rttMillis: Long,
    ) {
        val e = entry(url)
        // The lambda may run more than once if the CAS is contested, so it must stay free of side
        // effects. With alpha 0.2, a current value of 100 and a sample of 200, the result is 120.
        e.rttEwma.updateAndGet { current ->
            if (current == null) {
                // The first sample seeds the average directly, so it does not start out pulled
                // toward zero.
                rttMillis.toDouble()
            } else {
                ewmaAlpha * rttMillis + (1 - ewmaAlpha) * current
            }
        }
    }

    override fun eventsReceived(
        url: String,
        count: Int,
    ) {
        val e = entry(url)
        // count is added as given, so a negative count would lower the total.
        e.eventsReceived.addAndGet(count.toLong())
    }

    private fun entry(url: String): Entry {
        // CAS-loop creation: read the map, look up url, return existing entry if present;
        // otherwise CAS in a new entry. Two coroutines racing for the same url see the
        // same entry — the loser's CAS fails and retries against the now-existing entry.
        while (true) {
            val current = entries.get()
            val existing = current[url]
            // Returning early on the fast path avoids allocating a new map when the url is already
            // known.
            if (existing != null) return existing
            val new = Entry()
            val next = current + (url to new)
            // On a failed CAS, the unused new entry is discarded and the loop runs again against
            // the latest map.
            if (entries.compareAndSet(current, next)) return new
        }
    }

    private class Entry {
        val connectSuccesses = AtomicLong(0)
        val connectFailures = AtomicLong(0)
        val disconnects = AtomicLong(0)
        val eventsReceived = AtomicLong(0)
        val rttEwma = AtomicReference<Double?>(null)
        val lastError = AtomicReference<String?>(null)
        val lastConnected = AtomicReference<Long?>(null)

        /**
         * The fields are read separately, not under a lock, so the snapshot is not one atomic
         * view.
         */
        fun snapshot(): PeerHealthSnapshot =
            PeerHealthSnapshot(
                connectSuccesses = connectSuccesses.get(),
                connectFailures = connectFailures.get(),
                disconnects = disconnects.get(),
                eventsReceived = eventsReceived.get(),
                rttEwmaMillis = rttEwma.get(),
                lastError = lastError.get(),
                lastConnectedMillis = lastConnected.get(),
            )
    }
}
