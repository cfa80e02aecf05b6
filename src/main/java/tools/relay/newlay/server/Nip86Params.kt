package tools.relay.newlay.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.config.SpiderOwnerSpec

/**
 * Thin suspend wrapper so the routes call status building the same way as other handlers; output
 * is whatever buildStatusJson returns.
 */
internal suspend fun nip86StatusResponse(status: StatusOptions): JsonObject = buildStatusJson(status)

// NIP-86 route helpers: functions that read and validate typed parameters from JSON-RPC request
// bodies and build a spider owner spec from JSON.

/** `[idx]` as a required 64-char-hex sha256 (lowercased), else an [IllegalArgumentException]. */
internal fun shaParam(v: JsonArray, idx: Int): String {
    // Lowercasing before validation lets uppercase hex through and keeps stored hashes in one
    // canonical form.
    val s = stringParam(v, idx, "64-char hex sha256").lowercase()
    require(isSha256Hex(s)) { "params[$idx]: not a 64-char hex sha256" }
    return s
}

/** `[idx]` as an optional JSON object (null on missing/JSON-null), else an [IllegalArgumentException]. */
internal fun optObjectParam(params: JsonArray, idx: Int): JsonObject? {
    val el = params.getOrNull(idx)
    if (el == null || el is JsonNull) return null
    // Arrays and primitives at this index throw; only an object or an absent/null value is
    // accepted.
    return el as? JsonObject ?: throw IllegalArgumentException("params[$idx]: expected a JSON object")
}

/** An optional field as a sha256 ([key] absent/JSON-null → null; present but malformed → throws). */
internal fun optSha(o: JsonObject, key: String): String? {
    if (!o.containsKey(key) || o[key] is JsonNull) return null
    // Non-string primitives such as numbers become null here and fall into the require below, so
    // they throw instead of being ignored.
    val s = (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()
    require(s != null && isSha256Hex(s)) { "field \"$key\": not a 64-char hex sha256" }
    return s
}

/** An optional field as a 32-byte pubkey ([key] absent/JSON-null → null; present but malformed → throws). */
internal fun optPubkey(o: JsonObject, key: String): PubKey? {
    if (!o.containsKey(key) || o[key] is JsonNull) return null
    // A present field that fails to parse throws rather than silently dropping the filter.
    return (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()?.let { PubKey.parse(it) }
        ?: throw IllegalArgumentException("field \"$key\": not a 64-char hex pubkey")
}

/** Parse the request body as `{method,params}`; null if malformed. Params are a JsonArray
 * (absent/null → empty). */
internal fun parseRpcBody(body: ByteArray): Pair<String, JsonArray>? {
    val parsed = try {
        Json.parseToJsonElement(body.decodeToString())
    } catch (e: Exception) {
        // Any parse failure, including bad UTF-8 replaced during decoding or invalid JSON, yields
        // null instead of an exception, letting the caller answer with a single malformed-request
        // reply.
        return null
    }
    val root = parsed as? JsonObject ?: return null
    val method = (root["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
    val params = when (val el = root["params"]) {
        // Absent params and JSON-null params both become an empty array, so index lookups simply
        // miss instead of failing.
        null, is JsonNull -> JsonArray(emptyList())
        is JsonArray -> el
        // params are addressed positionally, so any other shape is rejected
        else -> return null
    }
    return method to params
}

/** `[idx]` as a required string, else an [IllegalArgumentException]. */
internal fun stringParam(params: JsonArray, idx: Int, what: String): String =
    ((params.getOrNull(idx) as? JsonPrimitive)?.takeIf { it.isString }?.content)
        ?: throw IllegalArgumentException("params[$idx]: expected a $what string")

/** Optional reason string: absent / JSON-null / empty → null; a string → it; anything else → throw. */
internal fun reasonParam(params: JsonArray, idx: Int): String? {
    val el: JsonElement = params.getOrNull(idx) ?: return null
    if (el is JsonNull) return null
    (el as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { return it.ifEmpty { null } }
    throw IllegalArgumentException("params[$idx]: expected an optional reason string")
}

/** [idx] as a required lowercase-hex 32-byte pubkey, else an [IllegalArgumentException]. */
internal fun pubkeyParam(params: JsonArray, idx: Int): PubKey =
    PubKey.parse(stringParam(params, idx, "32-byte hex pubkey").lowercase())
        ?: throw IllegalArgumentException("params[$idx]: not a 64-char hex pubkey")

/** [idx] as a required lowercase-hex 32-byte event id, else an [IllegalArgumentException]. */
internal fun eventIdParam(params: JsonArray, idx: Int): EventId =
    EventId.parse(stringParam(params, idx, "32-byte hex event id").lowercase())
        ?: throw IllegalArgumentException("params[$idx]: not a 64-char hex event id")

/** [idx] as a required kind number, else an [IllegalArgumentException]. */
internal fun kindParam(params: JsonArray, idx: Int): Int =
    ((params.getOrNull(idx) as? JsonPrimitive)?.content?.toIntOrNull())
        ?: throw IllegalArgumentException("params[$idx]: expected a kind number")

/**
 * [idx] as an array of kind numbers in the range 0..65535: every element must be a non-string
 * integer in range, otherwise an [IllegalArgumentException] is thrown.
 */
internal fun kindsParam(params: JsonArray, idx: Int): Set<Int> =
    (params.getOrNull(idx) as? JsonArray)?.map { el ->
        // string-typed numbers are rejected, only JSON numbers count
        val p = el as? JsonPrimitive
        // intOrNull on a non-string primitive rejects fractions and values beyond Int, so 3.5 or
        // 1e10 fail here rather than being truncated.
        val k = p?.takeUnless { it.isString }?.intOrNull
            ?: throw IllegalArgumentException("params[$idx]: kinds must be integers")
        // Range check runs per element before dedup, so [1, 70000] throws even though 1 is valid;
        // duplicates such as [1, 1] collapse to one entry.
        if (k !in 0..65535) throw IllegalArgumentException("params[$idx]: kind $k out of range 0..65535")
        k
    }?.toSet() ?: throw IllegalArgumentException("params[$idx]: expected an array of kinds")

/**
 * A strict boolean: accepts only a JSON boolean (not a string such as "true"); anything else throws
 * an [IllegalArgumentException].
 */
internal fun boolParam(params: JsonArray, idx: Int): Boolean =
    ((params.getOrNull(idx) as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull)
        ?: throw IllegalArgumentException("params[$idx]: expected a boolean")

/**
 * [idx] as a 64-char hex key (trimmed, lowercased), or JSON-null → null. A missing param or any
 * other value throws an [IllegalArgumentException].
 */
internal fun optNullableHex(params: JsonArray, idx: Int): String? {
    val el = params.getOrNull(idx)
        ?: throw IllegalArgumentException("params[$idx]: expected a 64-char hex key or null")
    if (el is JsonNull) return null
    // Unlike the reason param, a missing index throws here; only an explicit JSON null means
    // "clear".
    val p = (el as? JsonPrimitive)?.takeIf { it.isString }
        ?: throw IllegalArgumentException("params[$idx]: expected a 64-char hex key or null")
    val s = p.content.trim().lowercase()
    // Trim runs before the length check, so " ABC…" with surrounding spaces is accepted as its
    // 64-char lowercase form.
    require(s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }) { "params[$idx]: not a 64-char hex key" }
    return s
}

/** Optional integer: absent/JSON-null → null; a primitive whose content parses as a Long → its value;
 * anything else throws an [IllegalArgumentException]. */
internal fun optLong(o: JsonObject, key: String): Long? {
    val el = o[key] ?: return null
    if (el is JsonNull) return null
    // longOrNull parses the primitive's content, so a quoted "42" is also accepted here, unlike
    // the strict kinds and boolean params.
    return (el as? JsonPrimitive)?.longOrNull
        ?: throw IllegalArgumentException("field \"$key\": expected an integer")
}

/** A JSON string element, else an [IllegalArgumentException]. Used for [spiderOwnerFromJson]. */
internal fun stringElem(el: JsonElement, what: String): String =
    (el as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw IllegalArgumentException("$what: expected a string")

/**
 * Parse one owner block `{pubkey, kinds?, excludes?[], follow_set_dtags?[], replicas?,
 * notifications?: bool}` into a [SpiderOwnerSpec], throwing an [IllegalArgumentException] on a
 * missing/malformed field. Defaults: 2 replicas, notifications on.
 */
internal fun spiderOwnerFromJson(el: JsonElement): SpiderOwnerSpec {
    val o = el as? JsonObject ?: throw IllegalArgumentException("spider owner must be a JSON object")
    val pubkeyHex = (o["pubkey"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    require(!pubkeyHex.isNullOrEmpty()) { "spider owner: missing pubkey" }
    // The emptiness check above lets pubkeyHex be used as non-null here; PubKey.parse returning
    // null (not 64 hex chars) becomes the error below.
    val pubkey = PubKey.parse(pubkeyHex.lowercase())
        ?: throw IllegalArgumentException("spider owner: pubkey must be 64-char hex")
    return SpiderOwnerSpec(
        pubkey = pubkey,
        kinds = (o["kinds"] as? JsonArray)?.map {
            ((it as? JsonPrimitive)?.intOrNull)
                ?: throw IllegalArgumentException("spider owner ${pubkey.hex}: kinds must be integers")
        },
        excludes = (o["excludes"] as? JsonArray)?.map { stringElem(it, "excludes[]") } ?: emptyList(),
        followSetDTags = (o["follow_set_dtags"] as? JsonArray)?.map { stringElem(it, "follow_set_dtags[]") },
        replicas = o["replicas"]?.takeUnless { it is JsonNull }?.let { r ->
            (r as? JsonPrimitive)?.intOrNull
                ?: throw IllegalArgumentException("spider owner ${pubkey.hex}: replicas must be an integer")
        } ?: 2,
        notifications = ((o["notifications"] as? JsonPrimitive)?.booleanOrNull) ?: true,
    )
}
