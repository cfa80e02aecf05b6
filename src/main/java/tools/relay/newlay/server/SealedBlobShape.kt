package tools.relay.newlay.server

/**
 * The shape of a sealed-DM body: a standard-base64 NIP-44 v2 payload.
 *
 * Two checks share every constant that has to agree, so they cannot drift:
 *
 *  * the **arithmetic gate** ([isValidDecodedLength], [isPlausibleTextLength]) bounds a body by its
 *    length alone;
 *  * the **streaming [Sniffer]** judges the body itself — base64 validity, version byte and byte
 *    statistics — keeping only counts, never the body.
 *
 * This module decides *whether* a body looks like a NIP-44 payload; it never decodes or decrypts
 * the message itself.
 *
 * NIP-44 v2 layout:
 * > `[version 0x02][nonce 32][ciphertext (2+paddedLen)][MAC 32]` in base64, 132–87472 chars for
 * > the 1–65535 byte range.
 */
object SealedBlobShape {
    /**
     * The first decoded byte must equal this; emit() checks it before anything else is counted.
     */
    private const val VERSION = 2
    /**
     * Fixed bytes around the ciphertext: one version byte, a 32-byte nonce and a 32-byte MAC.
     */
    private const val OVERHEAD = 1 + 32 + 32 // version + nonce + MAC
    private const val CLASSIC_MAX_PLAINTEXT = 65_535
    private const val EXTENDED_MIN_PLAINTEXT = 65_536
    private const val EXTENDED_MAX_PLAINTEXT = 67_108_864
    /**
     * Prefix widths in bytes. Each prefix is counted in the decoded length, so it is subtracted
     * separately from OVERHEAD.
     */
    private const val CLASSIC_PREFIX = 2
    private const val EXTENDED_PREFIX = 6
    // Ciphertext has a flat byte histogram; the chi-square test only runs once at least
    // ENTROPY_MIN_BYTES bytes have been decoded.
    const val CHI_SQUARE_LIMIT = 400.0
    /**
     * At 1024 bytes each of the 256 buckets expects 4 counts. Below that, the chi-square statistic
     * is too noisy to judge.
     */
    const val ENTROPY_MIN_BYTES = 1024L
    // Padded lengths reachable with a two-byte and with a six-byte length prefix.
    private val CLASSIC_PADDED: IntRange =
        32..calcPaddedLen(CLASSIC_MAX_PLAINTEXT)
    /**
     * The two ranges meet without overlap: classic ends at calcPaddedLen(65535) = 65536, and
     * extended starts at calcPaddedLen(65536) = 65536 plus its longer prefix.
     */
    private val EXTENDED_PADDED: IntRange =
        calcPaddedLen(EXTENDED_MIN_PLAINTEXT)..calcPaddedLen(EXTENDED_MAX_PLAINTEXT)

    /** Spec `calcPaddedLen` — the padded length of a plaintext this long (1–67108864). */
    fun calcPaddedLen(unpaddedLen: Int): Int {
        // Zero or negative lengths have no padded form. Callers must filter them first or catch
        // the exception.
        require(unpaddedLen > 0) { "invalid plaintext length" }
        if (unpaddedLen <= 32) return 32
        // This is the smallest power of two at or above unpaddedLen. For 100 it gives 128, and for
        // 300 it gives 512.
        val nextPower = 1 shl (32 - Integer.numberOfLeadingZeros(unpaddedLen - 1))
        // Up to 256 bytes, padding is to multiples of 32. Above that, the chunk is an eighth of
        // the next power of two. For example, 100 pads to 128 and 300 pads to 320 (chunk 64).
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((unpaddedLen - 1) / chunk + 1)
    }

    /**
     * The range test runs before toInt(), so a Long outside the range never reaches the narrowing
     * conversion. The equality keeps only lengths that are themselves a padded result.
     */
    private fun isPadded(x: Long, range: IntRange): Boolean =
        x <= range.last && x >= range.first && calcPaddedLen(x.toInt()) == x.toInt()

    /** Whether [decodedLen] is the total decoded length of a payload whose plaintext pads to a legal length. */
    fun isValidDecodedLength(decodedLen: Long): Boolean {
        // A two-byte length prefix covers plaintexts up to 65_535; a six-byte one starts at 65_536.
        return isPadded(decodedLen - OVERHEAD - CLASSIC_PREFIX, CLASSIC_PADDED) ||
            isPadded(decodedLen - OVERHEAD - EXTENDED_PREFIX, EXTENDED_PADDED)
    }

    /**
     * Whether a base64 text of [textLen] characters could decode to an [isValidDecodedLength]
     * length. Padding leaves the decoded length up to two bytes short of `textLen / 4 * 3`, so all
     * three candidates are tried.
     */
    fun isPlausibleTextLength(textLen: Long): Boolean {
        if (textLen <= 0 || textLen % 4 != 0L) return false
        // For example, 132 characters give at most 99 bytes, and 99 is the smallest valid payload
        // (65 + 2 + 32). The candidates tried are 97, 98 and 99.
        val maxDecoded = textLen / 4 * 3
        return ((maxDecoded - 2)..maxDecoded).any(::isValidDecodedLength)
    }

    fun newSniffer(): Sniffer = Sniffer()

    /** Whether [text] as a whole passes the [Sniffer]. */
    fun isNip44Payload(text: String): Boolean {
        // The whole text runs through the same streaming path that chunked input uses, so both
        // paths give the same verdict.
        val bytes = text.encodeToByteArray()
        val sniffer = Sniffer()
        return sniffer.feed(bytes, 0, bytes.size) && sniffer.finish() == null
    }

    /**
     * Incremental standard-base64 validator AND ciphertext judge for a NIP-44 v2 body arriving in
     * arbitrary chunks. It decodes as it reads — 4 characters become ≤ 3 bytes — and keeps only the
     * running length and a byte histogram, never the body. The first failure is sticky.
     */
    class Sniffer {
        private var group = 0
        private var groupLen = 0
        private var padding = 0
        private var decoded = 0L
        private val histogram = LongArray(256)
        var failure: String? = null
            private set

        /** Feeds [length] bytes of the body as UTF-8. Returns false once the body is doomed. */
        fun feed(bytes: ByteArray, offset: Int, length: Int): Boolean {
            if (failure != null) return false
            // Chunk boundaries may fall anywhere, even mid-group. group, groupLen and padding
            // carry the partial quantum over to the next call.
            for (i in offset until offset + length) {
                val c = bytes[i].toInt() and 0xFF
                if (c == '='.code) {
                    // Padding closes the group: only a length-2 or length-3 group may pad, and at
                    // most two '=' may follow.
                    if (groupLen < 2 || padding >= 2 || (padding == 1 && groupLen != 3)) {
                        // This rejects cases such as "A=", "===" and a second '=' after three data
                        // characters.
                        return fail("misplaced base64 padding")
                    }
                    padding++
                    if (++groupLen == 4) flushGroup()
                } else {
                    // Once '=' has been seen, only more '=' may follow. Any data character after
                    // it is refused.
                    if (padding > 0) return fail("data after base64 padding")
                    val v = sextet(c)
                    if (v < 0) return fail("body is not standard base64 (byte 0x${c.toString(16)})")
                    group = (group shl 6) or v
                    groupLen++
                    if (groupLen == 4) {
                        flushGroup()
                        // flushGroup may have failed on the version byte. Stopping here keeps the
                        // failure sticky within this chunk.
                        if (failure != null) return false
                    }
                }
            }
            return true
        }

        /** The verdict once the stream ends: null for an admissible body, otherwise the reason. */
        fun finish(): String? {
            failure?.let { return it }
            // A partial group means the text stopped mid-quantum.
            if (groupLen != 0) return reject("base64 body is truncated")
            if (decoded == 0L) return reject("empty body")
            if (!isValidDecodedLength(decoded)) {
                return reject("length $decoded is not a NIP-44 v2 payload length")
            }
            // Below ENTROPY_MIN_BYTES, only the length and version checks apply.
            if (decoded >= ENTROPY_MIN_BYTES) {
                val expected = decoded / 256.0
                var chi = 0.0
                for (count in histogram) {
                    val d = count - expected
                    chi += d * d / expected
                }
                // With 256 buckets, the statistic has 255 degrees of freedom. A flat histogram
                // stays near 255, well below the limit.
                if (chi > CHI_SQUARE_LIMIT) return reject("body does not look like ciphertext")
            }
            return null
        }

        // A complete group's sextets are consecutive; shifting them to the top of 24 bits puts
        // every decoded byte back in its original position and zeroes the padding bits for free.
        private fun flushGroup() {
            // With one '=', three sextets (18 bits) are shifted up 6 bits, which yields two bytes.
            // With two '=', two sextets are shifted up 12 bits, which yields one byte.
            val n = group shl (6 * padding)
            repeat(3 - padding) { i -> emit((n ushr (16 - 8 * i)) and 0xFF) }
            group = 0
            groupLen = 0
        }

        private fun emit(b: Int) {
            if (decoded == 0L && b != VERSION) {
                // The failure is only recorded here and counting continues. The caller in feed()
                // notices it after flushGroup.
                fail("not a NIP-44 v2 payload (version byte $b)")
            }
            histogram[b]++
            decoded++
        }

        private fun fail(reason: String): Boolean {
            if (failure == null) failure = reason
            return false
        }

        private fun reject(reason: String): String {
            fail(reason)
            // If an earlier failure exists, it wins, so the reason reported is always the first
            // one.
            return failure ?: reason
        }

        private fun sextet(c: Int): Int = when (c) {
            in 'A'.code..'Z'.code -> c - 'A'.code
            in 'a'.code..'z'.code -> c - 'a'.code + 26
            in '0'.code..'9'.code -> c - '0'.code + 52
            '+'.code -> 62
            '/'.code -> 63
            else -> -1
        }
    }
}
