/*
 * Turns JSON event text into Event values and back, and derives event ids. parse and parseStored
 * both run decode, which checks each field in a fixed order and returns the first failure as
 * Malformed. Only parse recomputes the id, through computeId, canonicalSerialize and SHA-256, and
 * a differing id yields IdMismatch. A decoded event keeps the trimmed input as rawJson, and
 * serializeForClient returns that text unchanged when it is present. Otherwise serializeForClient
 * rebuilds the object from the fields, using a different string escaper from the canonical form.
 */
package tools.relay.newlay.core.codec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.kotlincrypto.hash.sha2.SHA256
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.toHex

/** NIP-01 event codec: parse, canonical form, id, and client serialization. */
object EventCodec {
    /**
     * Parse an UNTRUSTED client-submitted EVENT object. Strict field types/lengths and the
     * id-recompute guard: a body whose embedded id mismatches the canonical serialization
     * is rejected.
     */
    fun parse(json: String): ParseResult = decode(json, verifyId = true)

    /**
     * Parse a STORED event object. Skips the id recompute to avoid re-deriving the hash
     * on every read.
     */
    fun parseStored(json: String): ParseResult = decode(json, verifyId = false)

    private fun decode(json: String, verifyId: Boolean): ParseResult {
        // The trimmed text, not the original input, is what gets stored as rawJson and later sent
        // to clients.
        val trimmed = json.trimJsonWhitespace()
        val parsed = parseJsonElementSafe(trimmed) ?: return ParseResult.Malformed("invalid JSON")
        // Fields are checked in the order id, pubkey, sig, created_at, kind, tags, content, and
        // the first failure sets the message.
        val obj = parsed as? JsonObject ?: return ParseResult.Malformed("event is not a JSON object")
        val idHex = obj.stringField("id") ?: return ParseResult.Malformed("id missing or not a string")
        val idRaw = EventId.parse(idHex) ?: return ParseResult.Malformed("id is not 64-char lowercase hex")
        val pkHex = obj.stringField("pubkey") ?: return ParseResult.Malformed("pubkey missing or not a string")
        val pubRaw = PubKey.parse(pkHex) ?: return ParseResult.Malformed("pubkey is not 64-char lowercase hex")
        val sigHex = obj.stringField("sig") ?: return ParseResult.Malformed("sig missing or not a string")
        // 128 hex characters encode the 64-byte signature; the length is checked before hex
        // decoding.
        if (sigHex.length != 128) return ParseResult.Malformed("sig is not 128-char lowercase hex")
        val sigRaw = sigHex.hexToBytesStrict() ?: return ParseResult.Malformed("sig is not 128-char lowercase hex")
        val createdAt = obj.integralField("created_at") ?: return ParseResult.Malformed("created_at missing or not an integer")
        val kindLong = obj.integralField("kind") ?: return ParseResult.Malformed("kind missing or not an integer")
        // kind stays a Long until the range check so that out-of-range values are rejected rather
        // than wrapped by toInt. For example, 70000 fails here.
        if (kindLong !in 0L..65535L) return ParseResult.Malformed("kind out of range 0..65535")
        val kind = kindLong.toInt()
        val tagsElem = obj["tags"] as? JsonArray ?: return ParseResult.Malformed("tags missing or not an array")
        val tags = ArrayList<List<String>>(tagsElem.size)
        for (tagElem in tagsElem) {
            val tag = tagElem as? JsonArray ?: return ParseResult.Malformed("tag is not an array")
            val row = ArrayList<String>(tag.size)
            // Arrays and objects fail the cast. JSON null is a primitive but not a string, so it
            // fails the isString check below, as do numbers and booleans.
            for (val_ in tag) {
                val p = val_ as? JsonPrimitive ?: return ParseResult.Malformed("tag element is not a string")
                if (!p.isString) return ParseResult.Malformed("tag element is not a string")
                // content gives the unescaped string value.
                row.add(p.content)
            }
            // Empty tag arrays are kept as empty rows, so the canonical form writes them as [].
            tags.add(row)
        }
        val contentPrim = obj["content"] as? JsonPrimitive ?: return ParseResult.Malformed("content missing or not a string")
        if (!contentPrim.isString) return ParseResult.Malformed("content missing or not a string")
        val content = contentPrim.content
        if (verifyId) {
            // The pubkey text is hashed exactly as received, and the id covers only these five
            // fields, not id or sig.
            val recomputed = computeId(pkHex, createdAt, kind, tags, content)
            // Both ids are returned so the caller can report the mismatch.
            if (recomputed != idRaw) return ParseResult.IdMismatch(idRaw, recomputed)
        }
        val event = Event(
            id = idRaw,
            pubkey = pubRaw,
            createdAt = createdAt,
            kind = kind,
            tags = tags,
            content = content,
            sig = sigRaw,
            rawJson = trimmed,
        )
        return ParseResult.Ok(event)
    }

    /**
     * Canonical serialization of the signed array
     * `[0, pubkey, created_at, kind, tags, content]`. No whitespace; integers bare digits;
     * the pubkey is written as-is; strings use the short escapes `\b \t \n \f \r \" \\`
     * and every other char is written raw (UTF-8).
     */
    fun canonicalSerialize(
        pubkeyHex: String,
        createdAt: Long,
        kind: Int,
        tags: List<List<String>>,
        content: String,
    ): ByteArray {
        val sb = StringBuilder(160 + content.length)
        sb.append('[').append('0').append(',')
        // The pubkey is written between quotes without escaping.
        sb.append('"').append(pubkeyHex).append('"')
        sb.append(',')
        // Long.toString gives bare digits, with a leading minus for negative values.
        sb.append(createdAt.toString())
        sb.append(',')
        sb.append(kind.toString())
        sb.append(',')
        sb.append('[')
        // Tags [["e","x"],["p"]] come out as [["e","x"],["p"]], with commas only between items and
        // no spaces.
        for ((t, tag) in tags.withIndex()) {
            if (t > 0) sb.append(',')
            sb.append('[')
            for ((e, elem) in tag.withIndex()) {
                if (e > 0) sb.append(',')
                appendCanonicalString(sb, elem)
            }
            sb.append(']')
        }
        sb.append(']')
        sb.append(',')
        appendCanonicalString(sb, content)
        sb.append(']')
        // The UTF-8 bytes of this string are exactly what computeId hashes.
        return sb.toString().encodeToByteArray()
    }

    private fun appendCanonicalString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (ch in s) {
            // Only these seven characters are escaped; other control characters such as U+0001 and
            // all non-ASCII text pass through raw. For example, a"b is written as "a\"b".
            when (ch) {
                '\"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(ch)
            }
        }
        sb.append('"')
    }

    /** id = sha256 of the canonical serialization of the signed array. */
    fun computeId(
        pubkeyHex: String,
        createdAt: Long,
        kind: Int,
        tags: List<List<String>>,
        content: String,
    ): EventId {
        // Equal inputs give equal bytes, so the id is deterministic for a given pubkey text,
        // timestamp, kind, tags and content.
        val bytes = canonicalSerialize(pubkeyHex, createdAt, kind, tags, content)
        // The 32-byte SHA-256 digest becomes the EventId.
        return EventId(SHA256().digest(bytes))
    }

    /**
     * The full event object a relay sends to clients. Emits the stored raw JSON verbatim
     * when available; otherwise renders the object with JSON string escaping.
     */
    fun serializeForClient(event: Event): String {
        val raw = event.rawJson
        // Returning the stored text keeps the key order, spacing and escaping exactly as the event
        // was received.
        if (raw != null) return raw
        val sb = StringBuilder(400 + event.content.length)
        // When rebuilding, keys are written in the fixed order id, pubkey, created_at, kind, tags,
        // content, sig.
        sb.append("{\"id\":\"").append(event.id.hex).append("\",\"pubkey\":\"").append(event.pubkey.hex)
        sb.append("\",\"created_at\":").append(event.createdAt)
        sb.append(",\"kind\":").append(event.kind)
        sb.append(",\"tags\":[")
        for ((t, tag) in event.tags.withIndex()) {
            if (t > 0) sb.append(',')
            sb.append('[')
            for ((e, elem) in tag.withIndex()) {
                if (e > 0) sb.append(',')
                // Tag elements go through appendJsonString rather than appendCanonicalString; the
                // canonical escaping matters only for the id hash.
                appendJsonString(sb, elem)
            }
            sb.append(']')
        }
        sb.append("],\"content\":")
        appendJsonString(sb, event.content)
        // The signature bytes are turned back into hex for output.
        sb.append(",\"sig\":\"").append(event.sig.toHex()).append("\"}")
        return sb.toString()
    }
}
