package tools.relay.newlay.core.negentropy

import tools.relay.newlay.core.compareBytes
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenComparator

/**
 * In-memory sorted record array. Records sorted by `(timestamp ascending, id lexicographic ascending)`.
 * Each record is a big-endian u64 timestamp followed by a 32-byte id.
 */
internal class ArrayStorage private constructor(private val buf: ByteArray) : NegentropyStorage {

    override val size: Int = buf.size / RECORD_SIZE

    override fun getTimestamp(i: Int): ULong {
        val off = i * RECORD_SIZE
        // Big-endian u64.
        var v = 0UL
        // Each byte is masked before shifting so sign extension from the signed Byte cannot set
        // high bits.
        for (k in 0 until 8) v = (v shl 8) or (buf[off + k].toULong() and 0xFFUL)
        return v
    }

    override fun getId(i: Int): ByteArray {
        val off = i * RECORD_SIZE + 8
        // Returns a copy, so callers cannot alter the sorted buffer through the returned id.
        return buf.copyOfRange(off, off + ID_SIZE)
    }

    /** Compare the i-th record to `(timestamp, id)`: negative if the record sorts first, 0 if equal, positive otherwise. */
    private fun compareRecord(i: Int, timestamp: ULong, id: ByteArray): Int {
        val t = getTimestamp(i)
        if (t != timestamp) return if (t < timestamp) -1 else 1
        val off = i * RECORD_SIZE + 8
        val n = minOf(ID_SIZE, id.size)
        for (k in 0 until n) {
            val d = (buf[off + k].toInt() and 0xFF) - (id[k].toInt() and 0xFF)
            if (d != 0) return d
        }
        // Only reached when all compared bytes match; a positive result means the shorter probe id
        // sorts first.
        return ID_SIZE - id.size // Equal prefix: a shorter id sorts before the record
    }

    /** Index of the first record in `[first, last)` not less than `(timestamp, id)`; `last` if none. */
    fun lowerBound(first: Int, last: Int, timestamp: ULong, id: ByteArray): Int {
        var lo = first
        var hi = last
        while (lo < hi) {
            // Unsigned shift keeps mid non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // Records strictly less than the probe move lo right, so lo ends on the first record
            // not less than it.
            if (compareRecord(mid, timestamp, id) < 0) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** Whether a record equal to `(timestamp, id)` is present. */
    fun contains(timestamp: ULong, id: ByteArray): Boolean {
        val pos = lowerBound(0, size, timestamp, id)
        // lowerBound alone only gives an insertion point; the equality check confirms an exact
        // match.
        return pos < size && compareRecord(pos, timestamp, id) == 0
    }

    companion object {
        const val ID_SIZE = 32
        const val RECORD_SIZE = 40 // timestamp u64 BE + id 32

        /** From a `(timestamp, id 32B)` pairs list. Sort and storage in one shot. */
        fun of(items: List<Pair<ULong, ByteArray>>): ArrayStorage {
            for ((t, id) in items) {
                // timestamp 2^64-1 is not accepted.
                require(t != ULong.MAX_VALUE) { "timestamp 2^64-1 is reserved" }
                require(id.size == ID_SIZE) { "id must be 32 bytes" }
            }
            // Order matches compareRecord: timestamp first, then id bytes, so lowerBound works on
            // storage built here.
            val sorted = items.sortedWith(compareBy<Pair<ULong, ByteArray>> { it.first }
                .thenComparator { a, b -> compareBytes(a.second, b.second) })
            val buf = ByteArray(sorted.size * RECORD_SIZE)
            sorted.forEachIndexed { i, (t, id) ->
                val off = i * RECORD_SIZE
                // Writes the timestamp big-endian, most significant byte first, matching
                // getTimestamp.
                for (k in 0 until 8) buf[off + k] = ((t shr (8 * (7 - k))) and 0xFFUL).toByte()
                id.copyInto(buf, off + 8)
            }
            return ArrayStorage(buf)
        }

        /** Wrap an existing buffer of `RECORD_SIZE`-byte records. Requires strictly ascending order. */
        fun wrap(buf: ByteArray): ArrayStorage {
            require(buf.size % RECORD_SIZE == 0) { "buffer not a multiple of $RECORD_SIZE bytes" }
            val s = ArrayStorage(buf)
            for (i in 1 until s.size) {
                // Strict ordering also rejects duplicate records in the wrapped buffer.
                require(s.compareRecord(i - 1, s.getTimestamp(i), s.getId(i)) < 0) {
                    "records not sorted ascending (timestamp, id) at index $i"
                }
            }
            for (i in 0 until s.size) require(s.getTimestamp(i) != ULong.MAX_VALUE) { "timestamp 2^64-1 is reserved" }
            return s
        }
    }
}
