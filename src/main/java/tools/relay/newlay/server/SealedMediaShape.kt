package tools.relay.newlay.server

/**
 * The shape of a sealed-blob body: opaque ChaCha20-Poly1305 ciphertext.
 *
 * The streaming [Sniffer] judges the body itself — magic bytes of known file formats, plain text
 * and byte statistics — keeping only the head and a byte histogram, never the whole body.
 */
object SealedMediaShape {
    /**
     * The smallest admissible body: a 16-byte ChaCha20-Poly1305 authentication tag plus one byte of
     * sealed plaintext.
     */
    const val MIN_BYTES = 17L

    /**
     * The offset is the byte position in the body where the magic must appear. A match at that
     * position refuses the body.
     */
    private val SIGNATURES = listOf(
        sig(0, "JPEG", 0xFF, 0xD8, 0xFF),
        sig(0, "PNG", 0x89, 0x50, 0x4E, 0x47),
        sig(0, "GIF", "GIF8"),
        sig(0, "RIFF (WebP/WAV/AVI)", "RIFF"),
        sig(4, "ISO-BMFF (MP4/MOV/AVIF/HEIC)", "ftyp"),
        sig(4, "JPEG 2000", "jP  "),
        sig(0, "JPEG XL", 0, 0, 0, 0x0C, 0x4A, 0x58, 0x4C, 0x20),
        sig(0, "Matroska/WebM", 0x1A, 0x45, 0xDF, 0xA3),
        sig(0, "Ogg", "OggS"),
        sig(0, "FLAC", "fLaC"),
        sig(0, "MP3 (ID3)", "ID3"),
        sig(0, "TIFF", 0x49, 0x49, 0x2A, 0),
        sig(0, "TIFF", 0x4D, 0x4D, 0, 0x2A),
        sig(0, "ICO", 0, 0, 1, 0),
        sig(0, "PDF", "%PDF"),
        sig(0, "ZIP", 0x50, 0x4B, 3, 4),
        sig(0, "gzip", 0x1F, 0x8B, 8),
        sig(0, "7z", 0x37, 0x7A, 0xBC, 0xAF),
        sig(0, "RAR", "Rar!"),
    )

    /**
     * This is the longest span any signature needs. Currently it is 8 bytes, from JPEG XL and ftyp
     * at offset 4.
     */
    private val HEAD_BYTES = SIGNATURES.maxOf { it.offset + it.bytes.size }

    fun newSniffer(): Sniffer = Sniffer()

    /**
     * Judges the body from the first [HEAD_BYTES] of it and the whole body's byte statistics.
     * [feed] returns false once the body is refused; [finish] gives the verdict.
     */
    class Sniffer {
        private val head = ByteArray(HEAD_BYTES)
        private var headLen = 0
        private var headChecked = false
        private var allText = true
        private val histogram = LongArray(256)
        private var size = 0L
        var failure: String? = null
            private set

        fun feed(bytes: ByteArray, offset: Int, length: Int): Boolean {
            if (failure != null) return false
            for (i in offset until offset + length) {
                val b = bytes[i].toInt() and 0xFF
                if (headLen < head.size) head[headLen++] = b.toByte()
                histogram[b]++
                if (allText && !b.isTextByte()) allText = false
            }
            size += length
            // The head check runs once, at the end of the first chunk that fills the head buffer.
            if (!headChecked && headLen == head.size) checkHead()
            return failure == null
        }

        fun finish(): String? {
            failure?.let { return it }
            // Signatures longer than headLen are skipped in checkHead, so short bodies are matched
            // only against what they contain.
            if (!headChecked) checkHead() // body shorter than the longest known signature
            failure?.let { return it }
            // Empty input ends here, because size 0 is below MIN_BYTES.
            if (size < MIN_BYTES) {
                return reject("$size bytes is shorter than a ChaCha20-Poly1305 tag plus one byte")
            }
            // The body is refused only if every byte is tab, LF, CR or printable ASCII. A single
            // other byte clears this check.
            if (allText) return reject("body is plain text, not ciphertext")
            if (size >= SealedBlobShape.ENTROPY_MIN_BYTES) {
                val expected = size / 256.0
                var chi = 0.0
                for (count in histogram) {
                    val d = count - expected
                    chi += d * d / expected
                }
                if (chi > SealedBlobShape.CHI_SQUARE_LIMIT) return reject("body does not look like ciphertext")
            }
            return null
        }

        private fun checkHead() {
            headChecked = true
            for (sig in SIGNATURES) {
                if (sig.offset + sig.bytes.size > headLen) continue
                var match = true
                for (i in sig.bytes.indices) {
                    if (head[sig.offset + i] != sig.bytes[i]) { match = false; break }
                }
                if (match) { reject("body is a ${sig.name} file, not ciphertext"); return }
            }
        }

        // The first reason is kept. Later rejects return the earlier failure instead of replacing
        // it.
        private fun reject(reason: String): String = failure ?: reason.also { failure = it }

        private fun Int.isTextByte(): Boolean =
            this == 0x09 || this == 0x0A || this == 0x0D || this in 0x20..0x7E
    }

    private fun sig(offset: Int, name: String, vararg b: Int) =
        Signature(offset, ByteArray(b.size) { b[it].toByte() }, name)

    private fun sig(offset: Int, name: String, ascii: String) =
        Signature(offset, ascii.encodeToByteArray(), name)

    private class Signature(val offset: Int, val bytes: ByteArray, val name: String)
}
