/*
 * Decodes Base64 strictly and encodes it with Kotlin's standard codec. decode strips whitespace
 * and checks alphabet, padding and length before the library runs, folding every failure into
 * InvalidBase64Exception; assertNonEmpty adds a field name and an optional byte cap.
 */
package tools.relay.newlay.cordn.service

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

internal object CordnBase64 {
    /**
     * Standard alphabet only, with up to two '=' and only at the end, so URL-safe characters or
     * padding mid-string fail.
     */
    private val shape = Regex("^[A-Za-z0-9+/]+={0,2}$")

    class InvalidBase64Exception(message: String) : Exception(message)

    fun decode(value: String): ByteArray {
        val normalized = value.replace(Regex("\\s+"), "")
        // Example: QUJD followed by a newline becomes QUJD and decodes to 3 bytes, while QUJ fails
        // the multiple-of-4 check.
        if (normalized.isEmpty() || !shape.matches(normalized) || normalized.length % 4 != 0) {
            throw InvalidBase64Exception("Invalid base64 payload")
        }
        val bytes =
            try {
                @OptIn(ExperimentalEncodingApi::class)
                Base64.decode(normalized)
            } catch (e: IllegalArgumentException) {
                throw InvalidBase64Exception("Invalid base64 payload")
            }
        // An empty decode is reported as invalid base64 as well.
        if (bytes.isEmpty()) {
            throw InvalidBase64Exception("Invalid base64 payload")
        }
        return bytes
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun encode(value: ByteArray): String = Base64.encode(value)

    fun assertNonEmpty(
        value: String,
        fieldName: String,
        maxBytes: Int? = null,
    ): ByteArray {
        val bytes = decode(value)
        if (bytes.isEmpty()) {
            throw InvalidBase64Exception("Invalid $fieldName: base64 payload decoded to empty bytes")
        }
        // The cap counts decoded bytes, so maxBytes 65536 accepts 65536 bytes and rejects 65537.
        if (maxBytes != null && bytes.size > maxBytes) {
            throw InvalidBase64Exception("Invalid $fieldName: payload exceeds $maxBytes bytes")
        }
        return bytes
    }
}
