/*
 * Reads a byte array front to back with one cursor, covering big-endian u8, u16 and u64, minimally
 * encoded variable-length integers, and length-prefixed byte strings. Each read checks bounds
 * first and throws InvalidMlsException naming the label on overrun. varSpan hands a prefixed block
 * to a sub-reader, which must consume that block exactly.
 */
package tools.relay.newlay.cordn.mls

/** Minimal cursor for the TLS presentation subset the exact validators walk. */
class MlsReader(private val bytes: ByteArray, private val label: String) {
    /**
     * Callers loop while at is below size to read entries until the end.
     */
    var at: Int = 0
        private set
    val size: Int get() = bytes.size

    private fun need(n: Int) {
        if (at + n > bytes.size) throw InvalidMlsException("Invalid $label")
    }

    fun u8(): Int { need(1); return bytes[at++].toInt() and 0xFF }
    fun u16(): Int = (u8() shl 8) or u8()
    fun u64(): Long {
        var value = 0L
        repeat(8) { value = (value shl 8) or u8().toLong() }
        return value
    }

    /** QUIC-style variable-length int, with minimal encoding enforced. */
    fun varint(): Int {
        need(1)
        val first = bytes[at].toInt() and 0xFF
        // The top two bits give the width as 1, 2 or 4 bytes, and the 8-byte form is rejected.
        val width = 1 shl (first ushr 6)
        if (width == 8) throw InvalidMlsException("Invalid $label")
        need(width)
        var value = first and 0x3F
        for (i in 1 until width) value = (value shl 8) or (bytes[at + i].toInt() and 0xFF)
        at += width
        // Example: 0x40 0x3F decodes to 63 in two bytes and throws, since 63 fits in one.
        val minimal = when {
            value < 64 -> 1
            value < 16_384 -> 2
            else -> 4
        }
        if (width != minimal) throw InvalidMlsException("Invalid $label")
        return value
    }

    fun raw(n: Int): ByteArray {
        need(n)
        val out = bytes.copyOfRange(at, at + n)
        at += n
        return out
    }

    fun varBytes(): ByteArray = raw(varint())
    fun skipVarBytes() { val len = varint(); need(len); at += len }
    fun expectEnd() { if (at != bytes.size) throw InvalidMlsException("Invalid $label") }

    /** Parses a varint-length-prefixed block and runs [block] on a sub-cursor over it. */
    fun varSpan(block: (MlsReader) -> Unit) {
        val length = varint()
        need(length)
        val sub = MlsReader(bytes.copyOfRange(at, at + length), label)
        at += length
        block(sub)
        sub.expectEnd()
    }
}
