package tools.relay.newlay.core.codec

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Shared JSON text helpers for the hand-written codecs in this package.
 */

/**
 * Maximum container nesting depth accepted by [parseJsonElementSafe]. Brackets inside string
 * literals are not counted.
 */
internal const val MAX_JSON_DEPTH = 256

/** Trims leading and trailing JSON whitespace. */
internal fun String.trimJsonWhitespace(): String {
    var start = 0
    var end = length - 1
    var body = false
    // The first phase advances start past leading whitespace. The second phase moves end back past
    // trailing whitespace. An all-whitespace string gives "".
    while (start <= end) {
        val c = this[if (body) end else start]
        val ws = c.isJsonWhitespace()
        if (!body) {
            if (ws) start++ else body = true
        } else {
            if (ws) end-- else break
        }
    }
    return substring(start, end + 1)
}

/**
 * Parses [text] into a [JsonElement], or returns `null` if it is not valid JSON or its container
 * nesting exceeds [MAX_JSON_DEPTH]. The depth pre-scan skips string literals (honouring backslash
 * escapes), counts `'['`/`'{'` opens and `']'`/`'}'` closes, and does not check that brackets
 * match; malformed input is left to [Json.parseToJsonElement], whose exception becomes `null`.
 */
internal fun parseJsonElementSafe(text: String): JsonElement? {
    var depth = 0
    var inString = false
    var i = 0
    while (i < text.length) {
        val ch = text[i]
        if (inString) {
            // The i++ skips the escaped character, so \" does not end the string.
            if (ch == '\\') i++ else if (ch == '"') inString = false
        } else {
            when (ch) {
                '"' -> inString = true
                '[', '{' -> if (++depth > MAX_JSON_DEPTH) return null
                ']', '}' -> depth--
                else -> Unit
            }
        }
        i++
    }
    return try {
        Json.parseToJsonElement(text)
    } catch (e: Exception) {
        null
    }
}

/**
 * True iff [s] is a non-empty, even-length string of lowercase hex digits.
 */
internal fun isLowerHex(s: String): Boolean =
    s.isNotEmpty() && s.length % 2 == 0 &&
        s.all { it in '0'..'9' || it in 'a'..'f' }

// Lowercase hex digits for \u00XX escapes.
private val HEX_DIGITS = "0123456789abcdef".toCharArray()

/**
 * Appends [s] as a quoted, escaped JSON string literal to this [StringBuilder].
 */
internal fun StringBuilder.appendJsonString(s: String) {
    append('"')
    for (c in s) {
        when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (c < ' ') {
                append("\\u00")
                val b = c.code
                // The high nibble of a value below 0x20 is 0 or 1.
                append(HEX_DIGITS[b ushr 4])
                append(HEX_DIGITS[b and 0xF])
            } else {
                append(c)
            }
        }
    }
    append('"')
}

@JvmName("appendJsonStringTo")
internal fun appendJsonString(sb: StringBuilder, s: String) = sb.appendJsonString(s)

/** JSON whitespace: space, tab, line feed, carriage return. */
internal fun Char.isJsonWhitespace(): Boolean =
    this == ' ' || this == '\t' || this == '\n' || this == '\r'

/**
 * Splits the top-level elements of a raw JSON array fragment into one trimmed JSON-value
 * substring per element, without building a [JsonElement] tree. Returns `null` if [raw] is not
 * an array or has empty elements or trailing content.
 *
 * A single pass tracks string state and nesting depth so commas and brackets inside string
 * literals and nested values are ignored; each element is kept verbatim as a substring.
 */
internal fun splitTopLevelJsonArray(raw: String): List<String>? {
    val n = raw.length
    var i = 0
    while (i < n && raw[i].isJsonWhitespace()) i++
    if (i >= n || raw[i] != '[') return null
    i++
    while (i < n && raw[i].isJsonWhitespace()) i++
    val out = ArrayList<String>()
    if (i < n && raw[i] == ']') {
        i++
        while (i < n && raw[i].isJsonWhitespace()) i++
        return if (i == n) out else null
    }
    while (true) {
        while (i < n && raw[i].isJsonWhitespace()) i++
        val start = i
        var inStr = false
        var depth = 0 // nesting depth inside the value
        var end = -1
        var j = i
        while (j < n) {
            val c = raw[j]
            if (inStr) {
                // The backslash skips the next character, so an escaped quote does not end the
                // string.
                if (c == '\\') j++ else if (c == '"') inStr = false
            } else when (c) {
                '"' -> inStr = true
                '[', '{' -> depth++
                ']' -> {
                    // The ']' at depth 0 closes the outer array and also ends the last element.
                    if (depth == 0) { end = j; break } else depth--
                }
                '}' -> {
                    // A '}' at element level has no matching '{' and is rejected.
                    if (depth == 0) return null
                    depth--
                }
                ',' -> {
                    if (depth == 0) { end = j; break }
                }
                else -> Unit
            }
            j++
        }
        if (end == -1) return null
        val elem = raw.substring(start, end).trimJsonWhitespace()
        // Catches empty elements such as "[1,,2]", "[,1]" and "[1,]".
        if (elem.isEmpty()) return null
        out.add(elem)
        // At this point j points at the terminator. Either ']' ends the array or the scan
        // continues after the comma.
        if (raw[j] == ']') {
            var trailer = j + 1
            while (trailer < n && raw[trailer].isJsonWhitespace()) trailer++
            return if (trailer == n) out else null
        }
        i = j + 1
    }
}
