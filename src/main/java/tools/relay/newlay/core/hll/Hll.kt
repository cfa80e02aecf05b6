package tools.relay.newlay.core.hll

import org.kotlincrypto.hash.sha2.SHA256
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.toHex

/**
 * Pure computation engine for a 256-register HLL.
 * register byte i = the maximum depth observed in bucket i.
 * The caller extracts the pubkey and passes it here as hex or raw bytes.
 */
object Hll {
    const val REGISTER_COUNT: Int = 256

    /** pubkey width in bytes. */
    const val PUBKEY_BYTES: Int = 32

    /** Number of hex characters for the registers (=512). */
    const val HEX_LENGTH: Int = REGISTER_COUNT * 2

    /** offset min..max = 8..23. */
    const val MIN_OFFSET: Int = 8
    const val MAX_OFFSET: Int = 23

    /** Empty registers = all bytes 0. */
    fun emptyRegisters(): ByteArray = ByteArray(REGISTER_COUNT)

    /**
     * Computes the bucket offset. Returns 8..23 from a tag value.
     * - bare 64-char lowercase hex pubkey: the nibble at index 32
     * - address of the form `<kind>:<pubkey>:...`: the nibble at index 32 of the pubkey inside
     * - anything else: the top 4 bits of SHA256 digest[16]
     */
    fun offsetFor(firstTagValue: String): Int {
        // A 64-char lowercase hex value is taken as a pubkey directly; anything else is tried as
        // an address, so both paths share the same nibble rule.
        val hex64 = when {
            isLowerHex64(firstTagValue) -> firstTagValue
            else -> addressPubkey(firstTagValue)
        }
        // Nibble at index 32 is 0..15, so the offset always lands in 8..23; e.g. nibble 'a' gives
        // 8 + 10 = 18.
        val lo = if (hex64 != null) {
            hexNibbleAt32(hex64)
        } else {
            // Values without a pubkey get their offset from the digest
            (SHA256().digest(firstTagValue.encodeToByteArray())[16].toInt() and 0xF0) ushr 4
        }
        // Offset stays at or below 23, leaving at least 8 bytes after the lead byte for the depth
        // scan.
        return MIN_OFFSET + lo
    }

    /**
     * A filter qualifies if it has no ids / authors / search / since / until and exactly one tag
     * with one value. Returns that tag value when it qualifies; otherwise null.
     */
    fun eligibleFirstTagValue(filter: Filter): String? {
        // Any extra constraint disqualifies the filter, so only single-tag, single-value filters
        // share one register set.
        if (filter.ids != null || filter.authors != null || filter.search != null || filter.since != null || filter.until != null) return null
        val tags = filter.tags ?: return null
        if (tags.size != 1) return null
        val values = tags.values.first()
        if (values.size != 1) return null
        return values[0]
    }

    /**
     * Folds in a 32-byte value read through byteAt (in place).
     * lead = byte[offset] is the bucket; depth = leading 0 bits in later bytes + 1, kept as a max.
     */
    fun add(registers: ByteArray, offset: Int, byteAt: (Int) -> Int) {
        // byteAt must return 0..255; the lead byte picks one of the 256 registers, so a value
        // outside that range would index out of bounds.
        val lead = byteAt(offset)
        var depth = 1
        var i = offset + 1
        while (i < PUBKEY_BYTES) {
            val b = byteAt(i)
            // For a nonzero byte b, leading zeros within 8 bits is numberOfLeadingZeros(b) - 24;
            // e.g. b = 0x10 adds 3, giving depth 4 when it is the first byte scanned.
            if (b != 0) { depth += java.lang.Integer.numberOfLeadingZeros(b) - 24; break }
            // An all-zero byte adds 8 and the scan continues; if every later byte is zero, depth
            // ends at 1 + 8 * (31 - offset), at most 185 for offset 8, which fits in an unsigned
            // byte.
            depth += 8; i++
        }
        // Registers are compared unsigned so depths above 127 are not treated as negative.
        if (depth > (registers[lead].toInt() and 0xFF)) registers[lead] = depth.toByte()
    }

    /** Folds in a 32-byte raw pubkey (in place). Same computation as the byteAt version. */
    fun add(registers: ByteArray, offset: Int, pubkey: ByteArray) {
        require(pubkey.size == PUBKEY_BYTES) { "pubkey must be $PUBKEY_BYTES bytes" }
        // Masking keeps the lead byte in 0..255 so it can index the registers without a negative
        // value.
        val lead = pubkey[offset].toInt() and 0xFF
        var depth = 1
        var i = offset + 1
        while (i < PUBKEY_BYTES) {
            val b = pubkey[i].toInt() and 0xFF
            if (b != 0) { depth += java.lang.Integer.numberOfLeadingZeros(b) - 24; break }
            depth += 8; i++
        }
        if (depth > (registers[lead].toInt() and 0xFF)) registers[lead] = depth.toByte()
    }

    /** Folds the per-register max into dst in place. */
    fun merge(dst: ByteArray, src: ByteArray) {
        require(dst.size == REGISTER_COUNT && src.size == REGISTER_COUNT) { "registers must be $REGISTER_COUNT bytes" }
        for (i in 0 until REGISTER_COUNT) {
            val s = src[i]
            // Unsigned comparison, as in add, so merge keeps the true per-register maximum.
            if ((s.toInt() and 0xFF) > (dst[i].toInt() and 0xFF)) dst[i] = s
        }
    }

    /** registers -> 512 lowercase hex characters. */
    fun encodeHex(registers: ByteArray): String {
        require(registers.size == REGISTER_COUNT) { "registers must be $REGISTER_COUNT bytes" }
        return registers.toHex()
    }

    /** 512 hex characters -> registers. Wrong length / a character outside [0-9a-f] = null. */
    fun decodeHex(hex: String): ByteArray? {
        if (hex.length != HEX_LENGTH) return null
        val out = ByteArray(REGISTER_COUNT)
        for (i in 0 until REGISTER_COUNT) {
            // Uppercase hex is rejected, since nibble accepts only 0-9 and a-f.
            val hi = nibble(hex[i * 2]) ?: return null
            val lo = nibble(hex[i * 2 + 1]) ?: return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /** The nibble at index 32 of a 64-char hex string. */
    private fun hexNibbleAt32(hex64: String): Int =
        nibble(hex64[32])!!

    /** Checks for exactly 64 lowercase hex characters. */
    private fun isLowerHex64(s: String): Boolean {
        if (s.length != 64) return false
        for (c in s) if (nibble(c) == null) return false
        return true
    }

    /** Extracts the pubkey from the form `<numeric kind>:<64hex>:...`. No match = null. */
    private fun addressPubkey(s: String): String? {
        val a = s.indexOf(':')
        // A colon at index 0 means an empty kind, which is rejected.
        if (a <= 0) return null
        for (i in 0 until a) if (s[i] !in '0'..'9') return null
        val start = a + 1
        val end = start + 64
        // Requires a colon right after the 64 chars, so "<kind>:<pubkey>" with no trailing part is
        // not matched.
        if (end < s.length && s[end] == ':') {
            val hex64 = s.substring(start, end)
            if (isLowerHex64(hex64)) return hex64
        }
        return null
    }

    /** char -> 0..15 / anything outside `[0-9a-f]` = null. */
    private fun nibble(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        else -> null
    }
}
