/*
 * Encodes and decodes big-endian integers and length-prefixed byte and string values. Writer
 * appends fields to a growing buffer, and Reader consumes them from the front, so a record must be
 * read with the same sequence of calls that wrote it. Reader relies on the buffer holding every
 * field it is asked for, because reading past the end throws from array access.
 */
package tools.relay.newlay.cordn.storage

/**
 * Big-endian binary codecs for fixed-width integers and length-prefixed byte values.
 */
object Codecs {

    fun putU64(value: Long): ByteArray {
        val bytes = ByteArray(8)
        putU64(bytes, 0, value)
        return bytes
    }

    /**
     * Fills from index at+7 down to at, taking the low byte each time, so the most significant
     * byte lands first; 0x0102 becomes six zero bytes followed by 01 02.
     */
    fun putU64(dest: ByteArray, at: Int, value: Long) {
        var v = value
        for (i in 7 downTo 0) {
            dest[at + i] = (v and 0xFF).toByte()
            v = v ushr 8
        }
    }

    /**
     * Masking with 0xFF stops sign extension, so byte 0xFF adds 255 instead of -1 before the next
     * shift.
     */
    fun getU64(src: ByteArray, at: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (src[at + i].toLong() and 0xFF)
        return v
    }

    /**
     * Each shifted value is truncated to its low 8 bits by toByte, and the top byte goes first.
     */
    fun putU32(dest: ByteArray, at: Int, value: Int) {
        dest[at] = (value ushr 24).toByte()
        dest[at + 1] = (value ushr 16).toByte()
        dest[at + 2] = (value ushr 8).toByte()
        dest[at + 3] = value.toByte()
    }

    fun getU32(src: ByteArray, at: Int): Int =
        ((src[at].toInt() and 0xFF) shl 24) or
            ((src[at + 1].toInt() and 0xFF) shl 16) or
            ((src[at + 2].toInt() and 0xFF) shl 8) or
            (src[at + 3].toInt() and 0xFF)

    /** Growable builder for length-prefixed binary records. */
    class Writer(capacity: Int) {
        // Holds both written data and unused slack; only the first at bytes are meaningful.
        private var buf = ByteArray(capacity)
        private var at = 0

        private fun ensure(n: Int) {
            // Grows to double the size or to exactly what is needed, whichever is larger; capacity
            // 4 with at=3 and an 8-byte write grows to 11, and capacity 0 still works because at+n
            // wins.
            if (at + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, at + n))
        }

        fun u8(value: Int): Writer { ensure(1); buf[at++] = value.toByte(); return this }
        fun u64(value: Long): Writer { ensure(8); putU64(buf, at, value); at += 8; return this }
        fun raw(bytes: ByteArray): Writer { ensure(bytes.size); bytes.copyInto(buf, at); at += bytes.size; return this }
        fun varBytes(bytes: ByteArray): Writer {
            // The 4-byte prefix is the byte count, and Reader.varBytes reads it back with getU32.
            ensure(4 + bytes.size); putU32(buf, at, bytes.size); at += 4
            bytes.copyInto(buf, at); at += bytes.size; return this
        }
        // The prefix counts UTF-8 bytes rather than characters, so "aé" gets a prefix of 3.
        fun varString(s: String): Writer = varBytes(s.encodeToByteArray())
        // Returns a trimmed copy, so later writes leave arrays already handed out unchanged.
        fun toByteArray(): ByteArray = buf.copyOf(at)
    }

    /** Cursor over a length-prefixed binary record. */
    class Reader(private val buf: ByteArray) {
        private var at = 0
        fun u8(): Int = buf[at++].toInt() and 0xFF
        fun u64(): Long { val v = getU64(buf, at); at += 8; return v }
        fun raw(n: Int): ByteArray { val r = buf.copyOfRange(at, at + n); at += n; return r }
        /**
         * Reads the 4-byte length and then exactly that many bytes, leaving the cursor just past
         * the value.
         */
        fun varBytes(): ByteArray { val n = getU32(buf, at); at += 4; return raw(n) }
        fun varString(): String = varBytes().decodeToString()
        /**
         * Becomes 0 once every written field has been read.
         */
        fun remaining(): Int = buf.size - at
    }
}
