package tools.relay.newlay.spider

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import tools.relay.newlay.client.PeerHealthSink
import tools.relay.newlay.client.PeerHealthSnapshot
import tools.relay.newlay.store.Store

/**
 * A [PeerHealthSink] that keeps its peer-health metrics in lock-free in-memory state and persists them
 * to the store's `peerHealth` db only on an explicit [flush], not on every event.
 *
 * Each update is a few atomic operations on the peer's in-memory entry plus a `dirty` flag; no store
 * transaction is opened. [flush] then writes the whole dirty set in a single `store.execute` batch.
 *
 * Counters are monotonic (never reset), so an update that races a flush is picked up by the next flush.
 */
class LmdbPeerHealth(
    private val store: Store,
    private val dbs: SpiderDatabases,
    /** EWMA smoothing factor for [rttSampled]; higher = faster adaptation. */
    private val ewmaAlpha: Double = 0.2,
) : PeerHealthSink {

    /**
     * An alpha of 0 would freeze the average at the first sample, and above 1 it would overshoot
     * and stop being a weighted mean.
     */
    init {
        require(ewmaAlpha > 0.0 && ewmaAlpha <= 1.0) { "ewmaAlpha must be in (0, 1]" }
    }

    // Per-peer entries keyed by URL. The map itself is replaced copy-on-write via compare-and-set; the
    // counters inside each entry are updated in place with atomic operations.
    private val entries = AtomicReference<Map<String, Entry>>(emptyMap())

    private fun entry(url: String): Entry {
        entries.get()[url]?.let { return it }
        // First touch for this peer: seed from any previously-persisted row (survives restart), then
        // race a CAS insert so concurrent first-touches converge on a single shared entry.
        val fresh = Entry()
        // The store read runs before the CAS loop, so two threads racing on a first touch may both
        // read the row; only one entry wins, and the loser's copy is dropped.
        val row = store.read { txn -> txn.get(dbs.peerHealth, url.encodeToByteArray()) }
        if (row != null) decodeInto(row, fresh)
        while (true) {
            val cur = entries.get()
            cur[url]?.let { return it }
            // A failed CAS means another peer was inserted meanwhile, so the loop re-reads the map
            // and checks again for this URL before retrying.
            if (entries.compareAndSet(cur, cur + (url to fresh))) return fresh
        }
    }

    private fun Entry.touch() {
        // Setting rather than incrementing makes repeated touches between flushes collapse into
        // one write.
        dirty.set(1L)
    }

    override fun connectSucceeded(url: String, atMillis: Long) {
        entry(url).apply {
            connectSuccesses.addAndGet(1)
            lastConnected.set(atMillis)
            touch()
        }
    }

    override fun connectFailed(url: String, atMillis: Long, error: String?) {
        entry(url).apply {
            connectFailures.addAndGet(1)
            // A null error keeps the previous message, so lastError always holds the most recent
            // non-null error.
            if (error != null) lastError.set(error)
            touch()
        }
    }

    override fun disconnected(url: String, atMillis: Long, error: String?) {
        entry(url).apply {
            disconnects.addAndGet(1)
            if (error != null) lastError.set(error)
            touch()
        }
    }

    override fun rttSampled(url: String, rttMillis: Long) {
        entry(url).apply {
            while (true) {
                val prev = rttEwma.get()
                // The first sample seeds the average directly. With alpha 0.2, prev 100 and a 200
                // ms sample, the next value is 0.2*200 + 0.8*100 = 120.
                val next = if (prev == null) rttMillis.toDouble()
                else ewmaAlpha * rttMillis + (1.0 - ewmaAlpha) * prev
                // Retries when another thread swapped the average between the read and the write,
                // so no sample is lost.
                if (rttEwma.compareAndSet(prev, next)) break
            }
            touch()
        }
    }

    override fun eventsReceived(url: String, count: Int) {
        entry(url).apply {
            eventsReceived.addAndGet(count.toLong())
            touch()
        }
    }

    /** The current in-memory metrics for [url], or null if no activity has been recorded for it. */
    fun snapshot(url: String): PeerHealthSnapshot? =
        entries.get()[url]?.let {
            PeerHealthSnapshot(
                connectSuccesses = it.connectSuccesses.get(),
                connectFailures = it.connectFailures.get(),
                disconnects = it.disconnects.get(),
                eventsReceived = it.eventsReceived.get(),
                rttEwmaMillis = it.rttEwma.get(),
                lastError = it.lastError.get(),
                lastConnectedMillis = it.lastConnected.get(),
            )
        }

    /**
     * Persist every peer whose metrics changed since the last flush, in a single transaction, and return
     * how many peer rows were written.
     */
    suspend fun flush(): Int {
        // This reads one snapshot of the map; peers inserted after this point wait for the next
        // flush.
        val snap = entries.get()
        val dirtyRows = LinkedHashMap<String, Entry>()
        for ((url, e) in snap) if (e.dirty.get() != 0L) dirtyRows[url] = e
        if (dirtyRows.isEmpty()) return 0
        val prepared = dirtyRows.map { (url, e) ->
            e.dirty.set(0L)
            url.encodeToByteArray() to encode(e)
        }
        // If this write throws, the cleared flags stay cleared; those peers are written only after
        // their next update.
        store.execute { txn -> for ((urlBytes, row) in prepared) txn.put(dbs.peerHealth, urlBytes, row) }
        return prepared.size
    }

    private class Entry {
        val connectSuccesses = AtomicLong(0)
        val connectFailures = AtomicLong(0)
        val disconnects = AtomicLong(0)
        val eventsReceived = AtomicLong(0)
        val rttEwma = AtomicReference<Double?>(null)
        val lastError = AtomicReference<String?>(null)
        val lastConnected = AtomicReference<Long?>(null)
        val dirty = AtomicLong(0)
    }

    /*
     * Fixed-width row layout. A leading version byte lets a future schema change the layout without a
     * misdecode. The optional `lastError` string is the tail (length = row size - 49). Absent optional
     * values are stored as 0 (lastConnected is stored offset by one); a double RTT of exactly +0.0
     * (raw bits 0L) is therefore read back as absent.
     */
    private fun encode(e: Entry): ByteArray {
        val err = e.lastError.get()
        val errBytes = (err ?: "").encodeToByteArray()
        // The row is HEADER_SIZE bytes plus the UTF-8 error text. For example, the error "timeout"
        // gives a 56-byte row.
        val buf = ByteArray(HEADER_SIZE + errBytes.size)
        buf[0] = FORMAT_VERSION
        putU64(buf, 1, e.connectSuccesses.get())
        putU64(buf, 9, e.connectFailures.get())
        putU64(buf, 17, e.disconnects.get())
        putU64(buf, 25, e.eventsReceived.get())
        putU64(buf, 33, e.rttEwma.get()?.toRawBits() ?: 0L)
        // The time is stored plus one, so 0 means absent while a real time of 0 is still kept as
        // 1.
        putU64(buf, 41, e.lastConnected.get()?.let { it + 1L } ?: 0L)
        errBytes.copyInto(buf, HEADER_SIZE)
        return buf
    }

    private fun decodeInto(row: ByteArray, e: Entry) {
        // A row that is too short or has a different version byte leaves the entry at its zero
        // defaults.
        if (row.size < HEADER_SIZE || row[0] != FORMAT_VERSION) return // absent / unknown → start fresh
        e.connectSuccesses.set(getU64(row, 1))
        e.connectFailures.set(getU64(row, 9))
        e.disconnects.set(getU64(row, 17))
        e.eventsReceived.set(getU64(row, 25))
        val rttBits = getU64(row, 33)
        if (rttBits != 0L) e.rttEwma.set(Double.fromBits(rttBits))
        val lastConnected = getU64(row, 41)
        if (lastConnected != 0L) e.lastConnected.set(lastConnected - 1L)
        if (row.size > HEADER_SIZE) e.lastError.set(row.decodeToString(HEADER_SIZE, row.size))
    }

    private companion object {
        /**
         * The header is 1 version byte plus six 8-byte fields at offsets 1, 9, 17, 25, 33 and 41,
         * which gives 49.
         */
        const val HEADER_SIZE = 49
        const val FORMAT_VERSION: Byte = 1
    }
}
