package tools.relay.newlay.store

import tools.relay.newlay.core.EventId

internal object Posting {

    /**
     * 8-byte inverted timestamp followed by the 32-byte event id.
     */
    const val SIZE = 40

    /** Inverted timestamp: `ULong.MAX_VALUE - createdAt`. */
    fun invTs(createdAt: ULong): ULong = ULong.MAX_VALUE - createdAt

    /** Inverse of [invTs]. */
    fun createdAtOf(invTs: ULong): ULong = ULong.MAX_VALUE - invTs

    /**
     * Encode `(createdAt, eventId)` as the fixed 40-byte posting.
     */
    fun encode(createdAt: Long, id: EventId): ByteArray {
        val buf = ByteArray(SIZE)
        // Big-endian inverted time makes byte order sort newest first; createdAt 0 encodes as all
        // 0xFF, createdAt 1 as 0xFF…FE.
        putU64(buf, 0, invTs(createdAt.toULong()))
        // Assumes the id is 32 bytes; a longer id would throw, a shorter one leaves trailing
        // zeros.
        id.bytes.copyInto(buf, 8)
        return buf
    }

    /** Decode the `createdAt` from a posting. Accepts any array/offset holding at least an 8-byte invTs at [offset]. */
    fun createdAt(posting: ByteArray, offset: Int = 0): Long = createdAtOf(getU64(posting, offset).toULong()).toLong()

    /** Decode the [EventId] from a posting. [posting] must be at least `offset + SIZE` bytes. */
    fun id(posting: ByteArray, offset: Int = 0): EventId = EventId(posting.copyOfRange(offset + 8, offset + SIZE))
}

internal fun putU64(dst: ByteArray, at: Int, v: ULong) {
    var x = v
    // Writes most significant byte first so unsigned byte comparison matches numeric order.
    for (i in 7 downTo 0) {
        dst[at + i] = (x and 0xFFuL).toByte()
        x = x shr 8
    }
}

internal fun getU64(src: ByteArray, at: Int): Long {
    var r = 0L
    // Masking with 0xFF stops sign extension of negative bytes from smearing into higher bits.
    for (i in 0..7) r = (r shl 8) or (src[at + i].toLong() and 0xFF)
    return r
}

/**
 * Big-endian, like putU64; only the low 32 bits of v are stored.
 */
internal fun putU32(dst: ByteArray, at: Int, v: Int) {
    dst[at] = (v ushr 24).toByte()
    dst[at + 1] = (v ushr 16).toByte()
    dst[at + 2] = (v ushr 8).toByte()
    dst[at + 3] = v.toByte()
}

internal fun getU32(src: ByteArray, at: Int): Int =
    ((src[at].toInt() and 0xFF) shl 24) or
    ((src[at + 1].toInt() and 0xFF) shl 16) or
    ((src[at + 2].toInt() and 0xFF) shl 8) or
    (src[at + 3].toInt() and 0xFF)

/**
 * Only the low 16 bits of v are kept; larger values are silently truncated.
 */
internal fun putU16(dst: ByteArray, at: Int, v: Int) {
    dst[at] = (v ushr 8).toByte()
    dst[at + 1] = v.toByte()
}

internal fun getU16(src: ByteArray, at: Int): Int =
    ((src[at].toInt() and 0xFF) shl 8) or (src[at + 1].toInt() and 0xFF)
