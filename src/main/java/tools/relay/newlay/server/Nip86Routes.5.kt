package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.LimitProfile
import tools.relay.newlay.policy.Tier
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.acl.RuntimeSettingsPatch
import tools.relay.newlay.policy.config.SpiderOwnerSpec

/** Content type of every RPC response body. */
private val RPC_RESPONSE_CONTENT_TYPE: ContentType = ContentType.Application.Json

/**
 * The JSON shape of a `spider` owner: snake_case keys, and `null` for absent kinds or
 * follow-set d-tags.
 */
private fun spiderOwnerJson(o: SpiderOwnerSpec): JsonObject {
    return buildJsonObject {
        put("pubkey", o.pubkey.hex)
        put("replicas", o.replicas)
        put(
            "kinds",
            o.kinds?.let { kinds -> kotlinx.serialization.json.buildJsonArray { kinds.forEach { add(it) } } } ?: JsonNull,
        )
        put("notifications", o.notifications)
        putJsonArray("excludes") { o.excludes.forEach { add(it) } }
        put(
            "follow_set_dtags",
            o.followSetDTags?.let { tags -> kotlinx.serialization.json.buildJsonArray { tags.forEach { add(it) } } } ?: JsonNull,
        )
    }
}

/**
 * Shared by tier decoding and encoding so both directions use the same snake_case key names.
 */
@OptIn(ExperimentalSerializationApi::class)
private val Nip86Json: Json = Json {
    namingStrategy = JsonNamingStrategy.SnakeCase
    ignoreUnknownKeys = true
    // explicitNulls off lets absent and null fields decode to their defaults and keeps null fields
    // out of encoded output.
    encodeDefaults = false
    explicitNulls = false
}

/**
 * A `params` element as a number. It must be a JSON number; a quoted `"50"` is rejected.
 */
private fun numberParam(params: JsonArray, index: Int): Double =
    (params.getOrNull(index) as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
        ?: throw IllegalArgumentException("params[$index]: expected a number")

/**
 * NIP-86 `setrelaymode`'s params object: `mode`, `read_privacy`, `giftwrap_deletion` and
 * `giftwrap_kinds` as a runtime settings patch. `mode` sets all three flags; a
 * `read_privacy` or `giftwrap_deletion` given alongside it overrides the ones it covers.
 * At least one key must be present.
 */
private fun relayModePatch(o: JsonObject): RuntimeSettingsPatch {
    var giftwrapMode: Boolean? = null
    var recipientOnly: Boolean? = null
    var recipientsHonourDeletion: Boolean? = null
    var kinds: Set<Int>? = null
    (o["mode"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()?.let {
        when (it) {
            "open" -> {
                giftwrapMode = false; recipientOnly = false; recipientsHonourDeletion = false
            }
            "nip17" -> {
                giftwrapMode = true; recipientOnly = false; recipientsHonourDeletion = false
            }
            "concord" -> {
                giftwrapMode = false; recipientOnly = false; recipientsHonourDeletion = true
            }
            else -> throw IllegalArgumentException("mode must be one of open, nip17, concord (was \"$it\")")
        }
    }
    (o["read_privacy"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()?.let {
        when (it) {
            "open" -> {
                giftwrapMode = false; recipientOnly = false
            }
            "recipient_gated" -> {
                giftwrapMode = true; recipientOnly = false
            }
            "recipient_or_author" -> {
                giftwrapMode = true; recipientOnly = true
            }
            else -> throw IllegalArgumentException(
                "read_privacy must be one of open, recipient_gated, recipient_or_author",
            )
        }
    }
    (o["giftwrap_deletion"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.lowercase()?.let {
        recipientsHonourDeletion = when (it) {
            "honor" -> false
            "prevent" -> true
            else -> throw IllegalArgumentException("giftwrap_deletion must be one of honor, prevent")
        }
    }
    (o["giftwrap_kinds"] as? JsonArray)?.let { arr ->
        kinds = arr.map { (it as? JsonPrimitive)?.intOrNull ?: throw IllegalArgumentException("giftwrap_kinds must be integers") }.toSet()
    }
    // recipientOnly is not checked because it is only ever set together with giftwrapMode, so
    // giftwrapMode being null means neither mode nor read_privacy was given.
    if (giftwrapMode == null && recipientsHonourDeletion == null && kinds == null) {
        throw IllegalArgumentException(
            "setrelaymode: provide at least one of mode, read_privacy, giftwrap_deletion, giftwrap_kinds",
        )
    }
    return RuntimeSettingsPatch(
        relayModeGiftwrapMode = giftwrapMode,
        relayModeRecipientOnly = recipientOnly,
        relayModeHonourDeletion = recipientsHonourDeletion,
        relayModeGiftwrapKinds = kinds,
    )
}

/** The object param at [index] of a NIP-86 `params` array. */
private fun objectParam(params: JsonArray, index: Int): JsonObject =
    params.getOrNull(index) as? JsonObject ?: throw IllegalArgumentException("params[$index]: expected a JSON object")

/** An optional integer field of a params object; absent or `null` = not provided. */
private fun optInt(o: JsonObject, key: String): Int? {
    val e = o[key] ?: return null
    if (e is JsonNull) return null
    // A string like "5" or a fractional number fails here, since intOrNull is only taken from a
    // non-null primitive.
    return (e as? JsonPrimitive)?.intOrNull ?: throw IllegalArgumentException("field \"$key\": expected an integer")
}

/**
 * A params element that is a 64-char hex pubkey **or** `null`: returns the normalized
 * lowercase hex, or `null` when the param is JSON `null`. A missing param is an error.
 */
private fun optNullablePubkeyHex(params: JsonArray, index: Int): String? {
    val el = params.getOrNull(index)
        ?: throw IllegalArgumentException("params[$index]: expected a pubkey hex string or null")
    if (el is JsonNull) return null
    val p = el as? JsonPrimitive
        ?: throw IllegalArgumentException("params[$index]: expected a pubkey hex string or null")
    // Lowercased before validation so the returned hex is normalized regardless of input case.
    val s = p.takeIf { it.isString }?.content?.lowercase()
        ?: throw IllegalArgumentException("params[$index]: expected a pubkey hex string or null")
    require(PubKey.parse(s) != null) { "params[$index]: not a 64-char hex pubkey" }
    return s
}

/** A NIP-86 params element that is a [PolicyActor] log level (a JSON string) → that word. */
private fun logLevelParam(params: JsonArray, index: Int): String {
    // Matching is case-insensitive; the lowercased word is what gets returned.
    val v = stringParam(params, index, "log level").lowercase()
    require(v in PolicyActor.VALID_LOG_LEVELS) {
        "params[$index]: log level must be one of ${PolicyActor.VALID_LOG_LEVELS.sorted().joinToString(", ")}"
    }
    return v
}

/**
 * A NIP-86 params element that is a [Tier] object → that tier: its `name` (a string) and
 * `rank` (an integer) alongside the [LimitProfile] fields, which are decoded with
 * [Nip86Json]'s snake_case naming.
 */
private fun tierParam(params: JsonArray, index: Int): Tier {
    val o = objectParam(params, index)
    val name = (o["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: throw IllegalArgumentException("params[$index]: tier object needs a non-empty \"name\"")
    // Checked separately because an empty JSON string passes the type check above.
    require(name.isNotEmpty()) { "params[$index]: tier object needs a non-empty \"name\"" }
    // A quoted "3" also yields an integer here, since intOrNull reads the primitive's content.
    val rank = (o["rank"] as? JsonPrimitive)?.intOrNull
        ?: throw IllegalArgumentException("params[$index]: tier object needs an integer \"rank\"")
    // name and rank are removed first so that only LimitProfile fields reach the decoder; unknown
    // keys are ignored by Nip86Json rather than rejected.
    val profileJson = JsonObject(o.filterKeys { it != "name" && it != "rank" })
    val profile = try {
        Nip86Json.decodeFromJsonElement(LimitProfile.serializer(), profileJson)
    } catch (e: Exception) {
        throw IllegalArgumentException("params[$index]: bad limit profile: ${e.message}")
    }
    return Tier(name, rank, profile)
}

/** A [Tier] as JSON: its `name`, its `rank`, and its [LimitProfile] fields. */
private fun tierJson(tier: Tier): JsonObject {
    // With encodeDefaults off, profile fields equal to their defaults are omitted, so the output
    // carries only the non-default limits.
    val profileJson = Nip86Json.encodeToJsonElement(LimitProfile.serializer(), tier.profile) as JsonObject
    return buildJsonObject {
        put("name", tier.name)
        put("rank", tier.rank)
        // Profile keys are written after name and rank, so a profile field encoded under either
        // key would replace it.
        profileJson.forEach { (k, v) -> put(k, v) }
    }
}

private fun resultJson(result: JsonElement) = buildJsonObject { put("result", result) }

private fun trueResult() = buildJsonObject { put("result", true) }

private fun errorJson(error: String) = buildJsonObject { put("error", error) }

private suspend fun ApplicationCall.respondError(status: HttpStatusCode, error: String) =
    respondText(errorJson(error).toString(), RPC_RESPONSE_CONTENT_TYPE, status)
