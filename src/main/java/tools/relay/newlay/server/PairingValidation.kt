package tools.relay.newlay.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.crypto.Schnorr

/**
 * Shape validation for a pairing-handshake event (kind 24134).
 *
 * Pure shape validation is separated from Schnorr verification so the checks can
 * be tested without real crypto fixtures. Screen SUBSCRIBEs by filter, reject at
 * EVENT validation time.
 *
 * The relay does NOT decrypt the NIP-44 content — existence of a sufficiently
 * long payload is enough. Signature verification removes fake-pubkey spoofing.
 */
object PairingValidation {

    /** The pairing handshake kind. */
    const val KIND_PAIR: Long = 24134

    /** Seconds of created_at freshness tolerance. */
    const val FRESHNESS_SECS: Long = 120

    /** Outcome of validating a REQ filter. */
    sealed interface FilterResult {
        /**
         * Carries the single #p value so the caller can match it without re-reading the filter.
         */
        data class Ok(val pHex: String) : FilterResult
        data class Err(val reason: String) : FilterResult
    }

    /** Outcome of validating an EVENT's shape + freshness. */
    sealed interface EventResult {
        /**
         * pHex is the p tag value, not the sender pubkey.
         */
        data class Ok(val idHex: String, val pHex: String) : EventResult
        data class Err(val reason: String) : EventResult
    }

    /** Lowercase hex of an exact length. */
    fun isLowerHex(s: String, len: Int): Boolean {
        // Uppercase hex is rejected, so an accepted id can be compared as a plain string with a
        // computed lowercase id.
        if (s.length != len) return false
        for (c in s) {
            val lower = c in '0'..'9' || c in 'a'..'f'
            if (!lower) return false
        }
        return true
    }

    private fun asStr(el: JsonElement?): String? {
        // Returns null for non-primitives and for JSON numbers, so 24134 never passes as a string.
        val p = el as? JsonPrimitive ?: return null
        return if (p.isString) p.content else null
    }

    private fun asU64(el: JsonElement?): Long? {
        val p = el as? JsonPrimitive ?: return null
        // A quoted number such as "24134" is rejected rather than coerced.
        if (p.isString) return null
        // Fractional or exponent forms like 24134.0 fail toLongOrNull and are rejected.
        val v = p.content.toLongOrNull() ?: return null
        // Negative values are rejected, so a kind of -1 can never equal KIND_PAIR.
        return if (v >= 0) v else null
    }

    private fun asI64(el: JsonElement?): Long? {
        val p = el as? JsonPrimitive ?: return null
        if (p.isString) return null
        return p.content.toLongOrNull()
    }

    /**
     * Validate a REQ filter: kinds (if present) = [24134], #p = exactly one
     * 64-char lowercase hex value. Any other field is rejected.
     */
    fun validateFilter(filter: JsonElement): FilterResult {
        val obj = filter as? JsonObject ?: return FilterResult.Err("filter must be an object")
        for (k in obj.keys) {
            // Only kinds and #p are allowed, so since, until, authors or limit all fail the whole
            // filter.
            if (k !in setOf("kinds", "#p")) return FilterResult.Err("unsupported filter field")
        }
        val kinds = obj["kinds"]
        // An absent kinds field is accepted; only a present one must be exactly [24134].
        if (kinds != null) {
            val arr = kinds as? JsonArray ?: return FilterResult.Err("kinds must be an array")
            if (arr.size != 1 || asU64(arr[0]) != KIND_PAIR) {
                return FilterResult.Err("kinds must be [24134]")
            }
        }
        // #p is mandatory, so every accepted subscription is scoped to one recipient key.
        val pArr = obj["#p"] as? JsonArray ?: return FilterResult.Err("#p filter required")
        if (pArr.size != 1) return FilterResult.Err("#p must have exactly one value")
        val pStr = asStr(pArr[0]) ?: return FilterResult.Err("#p value must be a string")
        if (!isLowerHex(pStr, 64)) return FilterResult.Err("#p value must be 64 lowercase hex chars")
        return FilterResult.Ok(pStr)
    }

    /**
     * Inspect a NIP-44 v2 content blob without decrypting it: it must be valid
     * base64 whose decoded length (3*len/4 minus trailing '=') reaches >= 99 and
     * whose first decoded byte is the 0x02 prefix. Returns null when it passes,
     * otherwise the rejection reason.
     */
    fun validateNip44Content(content: String): String? {
        if (content.isEmpty()) return "content must not be empty"
        val n = content.length
        // Checked before the character scan, so unpadded base64 is rejected.
        if (n % 4 != 0) return "content is not valid base64"
        var padding = 0
        for (i in 0 until n) {
            val c = content[i]
            val std = c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/'
            if (std) {
                // Any data character after an '=' means the padding was not trailing.
                if (padding > 0) return "content is not valid base64"
                continue
            }
            // base64 padding is trailing only, at most two '='.
            if (c == '=') {
                // '=' may appear only in the last two positions.
                if (i < n - 2) return "content is not valid base64"
                padding++
                if (padding > 2) return "content is not valid base64"
                continue
            }
            return "content is not valid base64"
        }
        // Example: 132 chars with no padding give 33*3 = 99 bytes, the minimum; with one '=' it
        // would be 98 and rejected.
        val decodedMax = (n / 4) * 3
        val decodedLen = decodedMax - padding
        if (decodedLen < 99) return "content too short for NIP-44 v2"
        // Safe to index [1] here because the length already reaches at least 132.
        val b0 = b64Val(content[0]) ?: return "content is not valid base64"
        val b1 = b64Val(content[1]) ?: return "content is not valid base64"
        // The first byte is the 6 bits of the first char plus the top 2 bits of the second; "Ag"
        // gives (0 shl 2) or 2 = 0x02.
        val first = ((b0 shl 2) or ((b1 shr 4) and 0x03)).toByte()
        if (first.toInt() and 0xFF != 0x02) return "content is not NIP-44 v2 (expected 0x02 prefix)"
        return null
    }

    private fun b64Val(c: Char): Int? = when (c) {
        in 'A'..'Z' -> c - 'A'
        in 'a'..'z' -> c - 'a' + 26
        in '0'..'9' -> c - '0' + 52
        '+' -> 62
        '/' -> 63
        else -> null
    }

    /** Validate an EVENT's shape + freshness. Signature verification is separate. */
    fun validateEvent(ev: JsonElement, nowSecs: Long): EventResult {
        val obj = ev as? JsonObject ?: return EventResult.Err("event must be an object")
        for (k in obj.keys) {
            // Any extra top-level key rejects the event.
            if (k !in setOf("pubkey", "id", "sig", "kind", "tags", "content", "created_at")) {
                return EventResult.Err("unknown top-level field")
            }
        }
        val id = asStr(obj["id"]) ?: return EventResult.Err("missing id")
        if (!isLowerHex(id, 64)) return EventResult.Err("id must be 64 lowercase hex chars")

        val pubkey = asStr(obj["pubkey"]) ?: return EventResult.Err("missing pubkey")
        if (!isLowerHex(pubkey, 64)) return EventResult.Err("pubkey must be 64 lowercase hex chars")

        val kind = asU64(obj["kind"])
        if (kind == null || kind != KIND_PAIR) return EventResult.Err("kind must be 24134")

        val createdAt = asI64(obj["created_at"]) ?: return EventResult.Err("missing created_at")
        // The window is inclusive: created_at from now-120 to now+120 passes.
        if (createdAt > nowSecs + FRESHNESS_SECS || createdAt < nowSecs - FRESHNESS_SECS) {
            return EventResult.Err("created_at outside freshness window")
        }

        val content = asStr(obj["content"]) ?: return EventResult.Err("missing content")
        validateNip44Content(content)?.let { return EventResult.Err(it) }

        val sig = asStr(obj["sig"]) ?: return EventResult.Err("missing sig")
        if (!isLowerHex(sig, 128)) return EventResult.Err("sig must be 128 lowercase hex chars")

        val tags = obj["tags"] as? JsonArray ?: return EventResult.Err("missing tags")
        // Exactly one tag is allowed, and it must be the p tag.
        if (tags.size != 1) return EventResult.Err("event must have exactly one p tag")
        val tag = tags[0] as? JsonArray ?: return EventResult.Err("tag must be an array")
        if (tag.size != 2) return EventResult.Err("p tag must have exactly 2 elements")
        if (asStr(tag[0]) != "p") return EventResult.Err("event must have exactly one p tag")
        val tp = asStr(tag[1]) ?: return EventResult.Err("p tag value must be a string")
        if (!isLowerHex(tp, 64)) return EventResult.Err("p tag value must be 64 lowercase hex chars")

        // Returns the p tag value as the recipient, not the author pubkey.
        return EventResult.Ok(id, tp)
    }

    /**
     * Recompute the event id and verify the Schnorr signature.
     * Returns null on success, or the exact OK-false reason string to send. Any
     * unparseable field folds into the same "signature verification failed" that
     * sig failures return.
     */
    fun verifyEventSig(ev: JsonObject): String? {
        // Parse failures use the same reason string as a bad signature, so callers see a single
        // failure message.
        val pubkey = asStr(ev["pubkey"]) ?: return "invalid: signature verification failed"
        val createdAt = asI64(ev["created_at"]) ?: return "invalid: signature verification failed"
        val content = asStr(ev["content"]) ?: return "invalid: signature verification failed"
        val id = asStr(ev["id"]) ?: return "invalid: signature verification failed"
        val sig = asStr(ev["sig"]) ?: return "invalid: signature verification failed"
        val tags = ev["tags"] as? JsonArray
        // Takes tags[0][1] without checking the tag name; the id below is recomputed with "p", so
        // any other name gives an id mismatch.
        val pTag = (tags?.getOrNull(0) as? JsonArray)?.getOrNull(1)
        val tp = asStr(pTag) ?: return "invalid: signature verification failed"
        // The kind is fixed to KIND_PAIR, so a stored kind that differs yields an id mismatch.
        val computed = EventCodec.computeId(pubkey, createdAt, KIND_PAIR.toInt(), listOf(listOf("p", tp)), content)
        // Compared as strings, which relies on the lowercase hex required by validateEvent.
        if (computed.hex != id) return "invalid: event id mismatch"
        val pubkeyBytes = pubkey.hexToBytesStrict() ?: return "invalid: signature verification failed"
        if (!Schnorr.isValidXOnlyPubkey(pubkeyBytes)) return "invalid: bad pubkey"
        val sigBytes = sig.hexToBytesStrict() ?: return "invalid: signature verification failed"
        // The signature is checked over the recomputed id bytes, not the id string supplied in the
        // event.
        if (!Schnorr.verify(sigBytes, computed.bytes, pubkeyBytes)) {
            return "invalid: signature verification failed"
        }
        return null
    }

    /** The event id if it is a lowercase-64 string, else "" — for OK prefixes. */
    fun safeEventId(ev: JsonElement): String {
        // Returns "" for a non-object, a missing id or a malformed id, so callers always get a
        // string.
        val id = (ev as? JsonObject)?.let { asStr(it["id"]) } ?: return ""
        return if (isLowerHex(id, 64)) id else ""
    }
}
