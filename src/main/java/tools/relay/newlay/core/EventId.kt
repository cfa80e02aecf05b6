package tools.relay.newlay.core

import kotlin.LazyThreadSafetyMode

/** A NIP-01 event id: the 32-byte sha256 of the canonical serialization. */
class EventId(val bytes: ByteArray) : Comparable<EventId> {
    init {
        require(bytes.size == 32) { "event id must be 32 bytes" }
    }

    val hex: String by lazy(LazyThreadSafetyMode.PUBLICATION) { bytes.toHex() }

    override fun equals(other: Any?): Boolean =
        this === other || (other is EventId && bytes.contentEquals(other.bytes))

    override fun hashCode(): Int =
        ((bytes[0].toInt() and 0xFF) shl 24) or
        ((bytes[1].toInt() and 0xFF) shl 16) or
        ((bytes[2].toInt() and 0xFF) shl 8) or
        (bytes[3].toInt() and 0xFF)

    override fun compareTo(other: EventId): Int = compareBytes(bytes, other.bytes)

    override fun toString(): String = hex

    companion object {
        /** Parses a lowercase 64-char hex id, or null. */
        fun parse(hex: String): EventId? {
            if (hex.length != 64) return null
            val b = hex.hexToBytesStrict() ?: return null
            return EventId(b)
        }
    }
}

/** Unsigned lexicographic order; a proper prefix sorts first. */
fun compareBytes(a: ByteArray, b: ByteArray): Int {
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        val x = a[i].toInt() and 0xFF
        val y = b[i].toInt() and 0xFF
        if (x != y) return x - y
    }
    return a.size - b.size
}
