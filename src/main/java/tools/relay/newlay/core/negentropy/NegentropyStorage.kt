package tools.relay.newlay.core.negentropy

/**
 * The read-only view of a sorted negentropy record set that [Negentropy] needs from
 * whatever backs it. Records are identified by a raw 32-byte ID and a u64 timestamp;
 * implementations must be sorted ascending by `(timestamp, id)` before any
 * reconciliation runs — [Negentropy] never mutates or re-sorts the storage.
 */
interface NegentropyStorage {
    /**
     * Indices run from 0 until size, and getTimestamp and getId must refer to the same record for
     * the same index.
     */
    val size: Int
    fun getTimestamp(i: Int): ULong
    fun getId(i: Int): ByteArray
}
