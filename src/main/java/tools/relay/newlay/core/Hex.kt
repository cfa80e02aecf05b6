/*
 * Converts byte arrays to lowercase hex and parses hex back, rejecting any character outside 0-9
 * and a-f.
 */
package tools.relay.newlay.core

private val HEX_CHARS = "0123456789abcdef".toCharArray()

fun ByteArray.toHex(): String {
    val out = CharArray(size * 2)
    var i = 0
    for (b in this) {
        // Masking maps signed bytes into 0..255, so byte -1 becomes 255 and encodes as "ff".
        val v = b.toInt() and 0xFF
        out[i++] = HEX_CHARS[v ushr 4]
        out[i++] = HEX_CHARS[v and 0x0F]
    }
    return out.concatToString()
}

/** Lowercase-only, no whitespace tolerance. Returns null if not exactly even-length valid hex. */
fun String.hexToBytesStrict(): ByteArray? {
    if (length % 2 != 0) return null
    val out = ByteArray(length / 2)
    var i = 0
    while (i < length) {
        // Uppercase letters also yield null here.
        val hi = hexNibble(this[i]) ?: return null
        val lo = hexNibble(this[i + 1]) ?: return null
        out[i / 2] = ((hi shl 4) or lo).toByte()
        i += 2
    }
    return out
}

private fun hexNibble(c: Char): Int? = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    else -> null
}
