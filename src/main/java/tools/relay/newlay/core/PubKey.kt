/*
 * Wraps a 32-byte public key with content-based equality, byte ordering and a lazily cached hex
 * form.
 */
package tools.relay.newlay.core

import kotlin.LazyThreadSafetyMode

class PubKey(val bytes: ByteArray) : Comparable<PubKey> {
    init {
        require(bytes.size == 32) { "pubkey must be 32 bytes" }
    }

    /**
     * PUBLICATION mode may compute the value more than once under contention, but every
     * computation yields the same string.
     */
    val hex: String by lazy(LazyThreadSafetyMode.PUBLICATION) { bytes.toHex() }

    override fun equals(other: Any?): Boolean =
        this === other || (other is PubKey && bytes.contentEquals(other.bytes))

    /**
     * Packs the first four bytes big-endian; equal keys share these bytes, so this stays
     * consistent with equals.
     */
    override fun hashCode(): Int =
        ((bytes[0].toInt() and 0xFF) shl 24) or
        ((bytes[1].toInt() and 0xFF) shl 16) or
        ((bytes[2].toInt() and 0xFF) shl 8) or
        (bytes[3].toInt() and 0xFF)

    override fun compareTo(other: PubKey): Int = compareBytes(bytes, other.bytes)

    override fun toString(): String = hex

    companion object {
        /** Parses a lowercase 64-char hex pubkey, or null. Only the shape is checked. */
        fun parse(hex: String): PubKey? {
            // 64 hex characters decode to exactly 32 bytes, which satisfies the size check in
            // init.
            if (hex.length != 64) return null
            val b = hex.hexToBytesStrict() ?: return null
            return PubKey(b)
        }
    }
}
