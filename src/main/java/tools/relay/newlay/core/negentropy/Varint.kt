package tools.relay.newlay.core.negentropy

/**
 * negentropy uses "varint" = base-128 big-endian encoding, where each byte
 * has 7 data bits + 1 continuation bit (MSB set on intermediate bytes). Values fit
 * in a u64.
 *
 * The most significant 7-bit group comes FIRST on the wire.
 * e.g. value=128 -> [0x81, 0x00] (7-bit groups from MSB: [1, 0]).
 */
object Varint {
  fun encode(value: ULong): ByteArray {
    if (value == 0UL) return byteArrayOf(0)
    // compute number of 7-bit groups
    var v = value
    var groups = 0
    val tmp = ByteArray(10) // max 10 bytes for u64
    // Groups are collected least significant first; the copy loop below reverses them so the most
    // significant group leads on the wire.
    while (v != 0UL) {
      tmp[groups] = (v and 0x7FUL).toByte()
      v = v shr 7
      groups++
    }
    val out = ByteArray(groups)
    for (i in 0 until groups) {
      val idx = groups - 1 - i
      val byte = tmp[idx].toInt()
      // Only the final byte has the continuation bit clear, e.g. 300 -> groups [2, 44] -> [0x82,
      // 0x2C].
      out[i] = if (i == groups - 1) byte.toByte() else (byte or 0x80).toByte()
    }
    return out
  }

  data class DecodedVarint(val value: ULong, val bytesRead: Int)

  fun decode(buf: ByteArray, offset: Int = 0): DecodedVarint? {
    var i = offset
    var result = 0UL
    while (true) {
      // Running off the buffer before a byte without the continuation bit means a truncated
      // varint, reported as null.
      if (i >= buf.size) return null
      val b = buf[i].toInt() and 0xFF
      // Detect overflow before shifting in 7 bits.
      if ((result shr 57) != 0UL) return null
      result = (result shl 7) or (b and 0x7F).toULong()
      i++
      if ((b and 0x80) == 0) break
    }
    return DecodedVarint(result, i - offset)
  }
}
