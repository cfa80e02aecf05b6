/*
 * Converts Nostr public keys between 64-char hex and bech32 `npub` strings, and builds `nprofile`
 * strings that carry relay hints. The public entry points check hex against HEX_64 and regroup
 * 8-bit bytes into 5-bit symbols with convertBits. They then call encode, which appends a
 * six-symbol checksum from createChecksum and polymod. Decoding runs the other way through decode,
 * verifyChecksum and convertBits with padding disallowed. Only constant tables are shared, and
 * invalid input yields null.
 */
package tools.relay.newlay.core

/**
 * Nostr bech32 identifiers (NIP-19): `npub` encode/decode and `nprofile` encode.
 * Dependency-free, using the standard bech32 checksum (BIP-173).
 */
object Bech32 {

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /**
     * Accepts a 64-char hex pubkey, or locally decodes an `npub1…` bech32 back to
     * its canonical 64-char hex. Returns null for anything it can't verify.
     */
    fun normalizePubkey(input: String?): String? {
        // Null input yields null, and surrounding whitespace is trimmed before either form is
        // tried.
        val v = input?.trim() ?: return null
        // Uppercase hex is accepted and lowercased, so the result is always canonical lowercase.
        if (HEX_64.matches(v)) return v.lowercase()
        // The prefix test ignores case; decode then rejects strings that mix upper and lower case.
        if (v.lowercase().startsWith("npub1")) return decodeNpubToHex(v)
        return null
    }

    /**
     * Returns null unless the checksum verifies, the hrp is exactly "npub" and the symbols regroup
     * without padding into exactly 32 bytes. For example, 52 symbols carry 260 bits, which gives
     * 32 bytes plus 4 leftover bits that must be zero.
     */
    fun decodeNpubToHex(npub: String): String? {
        val dec = decode(npub) ?: return null
        if (dec.hrp != "npub") return null
        val bytes = convertBits(dec.data, 5, 8, false) ?: return null
        if (bytes.size != 32) return null
        return buildString(64) {
            for (b in bytes) {
                // Each byte becomes two lowercase hex digits, high nibble first.
                append(HEX_DIGITS[(b shr 4) and 0xF])
                append(HEX_DIGITS[b and 0xF])
            }
        }
    }

    /** Encode a 64-char hex pubkey as an `npub1…` bech32 string. */
    fun encodeNpub(hex: String): String? {
        if (!HEX_64.matches(hex)) return null
        // Packs each pair of hex characters into one byte value from 0 to 255.
        val bytes = IntArray(32) { i ->
            val hi = hex[i * 2].digitToIntOrNull(16) ?: return null
            val lo = hex[i * 2 + 1].digitToIntOrNull(16) ?: return null
            (hi shl 4) or lo
        }
        // The 256 bits fill 51 full symbols; the last bit is padded with four zeros into a 52nd
        // symbol.
        val data = convertBits(bytes, 8, 5, true) ?: return null
        return encode("npub", data)
    }

    /**
     * Encode a `nprofile` bech32 (NIP-19) carrying the 32-byte [hex] pubkey plus
     * an optional list of relay hints (TLV type 1). Relays whose UTF-8 form is empty
     * or longer than 255 bytes are skipped. Returns null if [hex] isn't a 64-char
     * hex pubkey.
     */
    fun encodeNprofile(hex: String, relays: List<String>): String? {
        if (!HEX_64.matches(hex)) return null
        // The capacity is only a hint: 34 for the pubkey entry, plus each relay's character count
        // and two header bytes. The UTF-8 length of a relay can differ from its character count.
        val tlv = ArrayList<Int>(34 + relays.sumOf { it.length + 2 })
        // TLV entry of type 0 with length 32, followed by the raw pubkey bytes.
        tlv.add(0); tlv.add(32)
        for (i in 0 until 32) tlv.add(hex.substring(i * 2, i * 2 + 2).toInt(16))
        for (relay in relays) {
            val bytes = relay.toByteArray()
            // The length field is a single byte, hence the 255 limit; empty relays are dropped.
            if (bytes.isEmpty() || bytes.size > 255) continue
            tlv.add(1); tlv.add(bytes.size)
            // Masking turns Kotlin's signed bytes into 0..255 so that convertBits accepts them.
            for (b in bytes) tlv.add(b.toInt() and 0xFF)
        }
        val data = convertBits(tlv.toIntArray(), 8, 5, true) ?: return null
        return encode("nprofile", data)
    }

    // ---- BIP-173 bech32 ----

    private data class Decoded(val hrp: String, val data: IntArray)

    private fun decode(bech: String): Decoded? {
        /**
         * Mixed-case input is rejected; input that is all upper or all lower case is folded to
         * lowercase.
         */
        if (bech != bech.lowercase() && bech != bech.uppercase()) return null
        val b = bech.lowercase()
        /**
         * Eight is the smallest length that holds one hrp character, the separator and six
         * checksum symbols.
         */
        if (b.length < 8 || b.length > 1023) return null
        // All characters must be in the printable range '!'..'~'.
        for (c in b) if (c.code !in 33..126) return null
        /**
         * The last '1' is taken as the separator so the hrp may itself contain '1'. At least one
         * hrp character and six symbols must follow.
         */
        val sep = b.lastIndexOf('1')
        if (sep < 1 || sep + 7 > b.length) return null
        val hrp = b.substring(0, sep)
        val dataPart = b.substring(sep + 1)
        val values = IntArray(dataPart.length) { i ->
            val idx = CHARSET.indexOf(dataPart[i])
            // This is a non-local return from the inline array initializer, so decode itself
            // returns null.
            if (idx < 0) return null
            idx
        }
        if (!verifyChecksum(hrp, values)) return null
        /**
         * The six checksum symbols are stripped from the returned data.
         */
        return Decoded(hrp, values.copyOfRange(0, values.size - 6))
    }

    private fun encode(hrp: String, data: IntArray): String {
        val check = createChecksum(hrp, data)
        return buildString(hrp.length + 1 + data.size + 6) {
            append(hrp).append('1')
            for (d in data) append(CHARSET[d])
            for (c in check) append(CHARSET[c])
        }
    }

    /**
     * A string is valid only when polymod over the expanded hrp, the data and the checksum equals
     * 1.
     */
    private fun verifyChecksum(hrp: String, data: IntArray): Boolean =
        polymod(hrpExpand(hrp) + data) == 1

    private fun createChecksum(hrp: String, data: IntArray): IntArray {
        // Six zero symbols stand in for the checksum; the xor with 1 makes a later verifyChecksum
        // come out to 1.
        val values = hrpExpand(hrp) + data + IntArray(6)
        val mod = polymod(values) xor 1
        // Splits the 30-bit remainder into six 5-bit symbols, most significant first: i=0 shifts
        // by 25 and i=5 by 0.
        return IntArray(6) { i -> (mod ushr (5 * (5 - i))) and 31 }
    }

    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            // These are the top five bits of the 30-bit state before the shift; each set bit xors
            // in the matching generator.
            val top = chk ushr 25
            // Keeping the low 25 bits holds the state within 30 bits after the 5-bit shift.
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if (((top ushr i) and 1) != 0) chk = chk xor gen[i]
        }
        return chk
    }

    private fun hrpExpand(hrp: String): IntArray {
        val out = IntArray(hrp.length * 2 + 1)
        // Writes the high bits of each hrp character, then a zero, then the low five bits. For
        // example, "npub" expands to 9 values.
        for (i in hrp.indices) out[i] = hrp[i].code ushr 5
        out[hrp.length] = 0
        for (i in hrp.indices) out[hrp.length + 1 + i] = hrp[i].code and 31
        return out
    }

    private fun convertBits(data: IntArray, fromBits: Int, toBits: Int, pad: Boolean): IntArray? {
        var acc = 0
        var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl toBits) - 1
        for (value in data) {
            // Rejects negative values and values wider than fromBits.
            if (value < 0 || (value ushr fromBits) != 0) return null
            acc = (acc shl fromBits) or value
            bits += fromBits
            while (bits >= toBits) {
                bits -= toBits
                // Emits the top toBits of the pending bits; maxv masks off the older high bits
                // still in acc.
                out.add((acc ushr bits) and maxv)
            }
        }
        if (pad) {
            // When padding, any leftover bits are left-aligned into one final zero-filled symbol.
            if (bits > 0) out.add((acc shl (toBits - bits)) and maxv)
        } else if (bits >= fromBits || ((acc shl (toBits - bits)) and maxv) != 0) {
            return null
        }
        return out.toIntArray()
    }

    private const val HEX_DIGITS = "0123456789abcdef"
    /**
     * Accepts either case; callers that need canonical form lowercase afterwards.
     */
    private val HEX_64 = Regex("^[0-9a-fA-F]{64}$")
}
