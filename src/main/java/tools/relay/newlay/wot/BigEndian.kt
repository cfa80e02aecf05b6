package tools.relay.newlay.wot

/** Writes [v] big-endian (8 bytes) at [at]. */
internal fun putI64(dst: ByteArray, at: Int, v: Long) {
    // Big-endian, so byte-wise order matches numeric order for non-negative values. For example, 1
    // encodes as 00 00 00 00 00 00 00 01.
    for (i in 0 until 8) dst[at + i] = (v ushr (56 - i * 8)).toByte()
}

/** Reads a big-endian Long at [at]. */
internal fun getI64(src: ByteArray, at: Int): Long {
    var l = 0L
    // The 0xFF mask stops sign extension of negative bytes from filling the higher bits with ones.
    for (i in 0 until 8) l = (l shl 8) or (src[at + i].toLong() and 0xFF)
    return l
}

/** Writes [v] big-endian (4 bytes) at [at]. */
internal fun putI32(dst: ByteArray, at: Int, v: Int) {
    for (i in 0 until 4) dst[at + i] = (v ushr (24 - i * 8)).toByte()
}

/** Reads a big-endian Int at [at]. */
internal fun getI32(src: ByteArray, at: Int): Int {
    var v = 0
    for (i in 0 until 4) v = (v shl 8) or (src[at + i].toInt() and 0xFF)
    return v
}

/** Writes a Double as its IEEE-754 bit pattern, big-endian. */
internal fun putF64(dst: ByteArray, at: Int, v: Double) = putI64(dst, at, v.toRawBits())

/** Reads an IEEE-754 double written by [putF64]. */
internal fun getF64(src: ByteArray, at: Int): Double = getI64(src, at).let { Double.fromBits(it) }
