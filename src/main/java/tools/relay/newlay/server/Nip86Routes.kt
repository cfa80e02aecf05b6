package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.LimitProfile
import tools.relay.newlay.policy.Tier
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.MetaField
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.acl.RuntimeSettingsPatch
import tools.relay.newlay.policy.config.SpiderOwnerSpec
import tools.relay.newlay.store.blob.BlobExportRow
import kotlin.reflect.typeOf

/**
 * Blob page size used when a request gives no limit.
 */
private const val DEFAULT_BLOB_PAGE = 100

/**
 * Upper limit on a requested blob page size, so a single call cannot return an unbounded list.
 */
private const val MAX_BLOB_PAGE = 1000

/**
 * Number of owners reported in blob statistics.
 */
private const val TOP_OWNERS = 20

/** NIP-86 request media type. */
const val NIP86_MEDIA_TYPE = "application/nostr+json+rpc"

/** The NIP-86 management methods that change state. */
private val NIP86_MUTATING_METHODS: Set<String> =
    setOf(
        "banpubkey", "unbanpubkey", "allowpubkey", "unallowpubkey",
        "banevent", "allowevent", "allowkind", "disallowkind",
        "blockip", "unblockip", "changerelayname", "changerelaydescription", "changerelayicon",
        "createtier", "edittier", "deletetier", "assigntier", "unassigntier",
        "assignrole", "unassignrole", "setipcaps", "setnip29invites",
        "setwotcutoff", "setwotobserver", "setloglevel",
        "setwotenabled", "setwotcompute", "setwotgatewrites", "setwotexemptkinds",
        "setspiderenabled", "setspiderconfig", "setspiderauthkey", "setrelaymode",
        "deleteblob", "deleteblobsbyowner",
    )

/** The NIP-86 methods that operate on blob storage. */
private val NIP86_BLOB_METHODS: Set<String> = setOf("listblobs", "getblobstats", "deleteblob", "deleteblobsbyowner")

/** Methods whose params carry a secret. */
private val NIP86_SECRET_METHODS: Set<String> = setOf("setspiderauthkey")

/**
 * Kept in alphabetical order, and includes read-only methods as well as the mutating ones.
 */
private val NIP86_SUPPORTED_METHODS: List<String> =
    listOf(
        "allowevent", "allowkind", "allowpubkey", "assignrole",
        "assigntier", "banevent", "banpubkey", "blockip",
        "changerelaydescription", "changerelayicon", "changerelayname", "createtier",
        "deleteblob", "deleteblobsbyowner", "deletetier", "disallowkind",
        "edittier", "getblobstats", "getipcaps", "getloglevel",
        "getnip29settings", "getrelaymode", "getrelaystatus", "getspidersettings",
        "getspiderstatus", "gettier", "getwotsettings",
        "listallowedkinds", "listallowedpubkeys",
        "listassignments", "listbannedevents", "listbannedpubkeys", "listblobs",
        "listblockedips", "listeventsneedingmoderation", "listpubkeysbytier", "listtiers", "listwotexemptkinds",
        "setipcaps", "setloglevel",
        "setnip29invites", "setrelaymode", "setspiderauthkey", "setspiderconfig", "setspiderenabled",
        "setwotcompute", "setwotcutoff", "setwotenabled", "setwotexemptkinds", "setwotgatewrites",
        "setwotobserver", "supportedmethods", "unallowpubkey", "unassignrole",
        "unassigntier", "unbanpubkey", "unblockip",
    )

/**
 * The same media type as NIP86_MEDIA_TYPE, parsed into a Ktor ContentType so it can be compared
 * with request headers.
 */
private val NIP86_CONTENT_TYPE = ContentType("application", "nostr+json+rpc")

/**
 * Responses are labelled as plain JSON, not with the NIP-86 media type.
 */
private val RPC_RESPONSE_CONTENT_TYPE = ContentType.Application.Json

/**
 * Mounts the NIP-86 management endpoint as `POST /`. The caller is
 * authorised via NIP-98, the JSON-RPC body is dispatched by method and the
 * result is written back as JSON.
 *
 * Successful mutations ([NIP86_MUTATING_METHODS]) get a single info-log line
 * of the shape `admin: <method> <first-param>`; errored ones are not logged.
 */
fun Route.nip86Routes(
    options: Nip86Options,
    status: StatusOptions?,
    blossom: BlossomOptions?,
    wallclockMillis: () -> Long,
) {
    post("/") {
        // NIP-86 mandates `Content-Type: application/nostr+json+rpc`.
        if (!call.request.contentType().match(NIP86_CONTENT_TYPE)) {
            // This is rejected before any body read or auth check, so a wrong content type costs
            // no hashing.
            call.respondText(
                "unsupported media type; NIP-86 requires Content-Type: application/nostr+json+rpc\n",
                status = HttpStatusCode.UnsupportedMediaType,
            )
            return@post
        }
        // Read as ByteArray so the NIP-98 `payload` tag check can hash the
        // exact bytes on the wire.
        val body = call.receiveNullable<ByteArray>()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteArray>())
        // The hex digest of the raw body is compared against the NIP-98 payload tag. Any
        // re-encoding before this point would make a valid signature fail.
        val payloadHex = sha256(body).toHex()

        // Authorisation runs before the body is parsed. A malformed but unauthorised request
        // therefore gets the NIP-98 failure status, not a 400.
        val auth = authorizeNip98Admin(
            call.request.headers[HttpHeaders.Authorization],
            "POST",
            options.relayUrls,
            options.acl,
            wallclockMillis(),
            payloadHex,
        )
        if (auth is Nip98Auth.Fail) {
            respondError(call, auth.status, auth.message)
            return@post
        }

        // An authorised caller whose body is not a {method, params} object gets a 400. Unknown
        // methods still reach dispatch below.
        val parsed = parseRpcBody(body)
            ?: return@post respondError(
                call,
                HttpStatusCode.BadRequest,
                "body is not a {method, params} JSON object",
            )
        val (method, params) = parsed

        // Blossom and status errors come back as a normal result object with an "error" key and
        // HTTP 200. Only the two exception types are turned into JSON-RPC errors here; anything
        // else propagates to Ktor.
        val result: JsonObject = try {
            when {
                // Resolve under [withContext] on the shared blocking pool so
                // building the status doesn't pin the request thread.
                method == "getrelaystatus" -> {
                    if (status == null) {
                        // Status reporting is disabled.
                        // `errorJson` keeps the wire shape JSON-RPC-legible.
                        errorJson("status reporting is disabled ([status] enabled = false)")
                    } else {
                        resultJson(withContext(blockingQueryDispatcher) { nip86StatusResponse(status) })
                    }
                }
                // Answers `{"enabled": false}` when no spider status is available.
                method == "getspiderstatus" -> {
                    // The contributor lookup runs on the request thread, unlike getrelaystatus
                    // above.
                    resultJson(status?.statusContributor?.spiderStatusDetail()
                        ?: buildJsonObject { put("enabled", false) })
                }
                // Blob methods need Blossom enabled.
                method in NIP86_BLOB_METHODS -> {
                    if (blossom == null) errorJson("blossom is disabled ([blossom] enabled = false)")
                    else dispatchBlob(call, blossom, method, params)
                }
                else -> dispatch(
                    options.actor,
                    method,
                    params,
                    options.relayIdentityPubkeyHex,
                    options.onEventBanned,
                    options.cordnForcesOpenReads,
                )
            }
        } catch (e: IllegalArgumentException) {
            // A null exception message falls back to a fixed text, so the reply always carries a
            // string error.
            errorJson(e.message ?: "invalid parameters")
        } catch (e: IllegalStateException) {
            // `errorJson` keeps the JSON-RPC reply shape.
            errorJson(e.message ?: "relay is shutting down")
        }

        // Audit the successful admin mutation. Errored ones (`"error"` key)
        // stay silent; mutations get their first param as suffix, secret-bearing
        // ones ` (redacted)`, everything else nothing.
        if (!result.containsKey("error") && method in NIP86_MUTATING_METHODS) {
            // The secret check comes first, so a secret-bearing mutation never has its param[0]
            // logged.
            val suffix = when (method) {
                in NIP86_SECRET_METHODS -> " (redacted)"
                else -> nip86ActionSuffix(params)
            }
            Log.info("server") { "admin: $method$suffix" }
        }

        // Every path that reaches this line answers 200, errors included; JSON-RPC failures live
        // in the body.
        call.respondText(result.toString(), RPC_RESPONSE_CONTENT_TYPE, HttpStatusCode.OK)
    }
}

/** Suffix for the dispatch-log line: the leading param, with the second param kept as a
 *  trailing parenthetical. Empty when there is no leading param. */
private fun nip86ActionSuffix(params: JsonArray): String {
  // A missing index, a non-primitive element, or JSON null all give null. For example, params
  // ["abc", "spam"] give " abc (spam)", and ["abc"] gives " abc".
  fun arg(i: Int): String? = (params.getOrNull(i) as? JsonPrimitive)?.contentOrNull
  val subject = arg(0)
  // Without a leading param the second one is ignored even when present, so the log line gets no
  // suffix.
  if (subject == null) return ""
  val note = arg(1)?.let { " ($it)" }.orEmpty()
  return " $subject$note"
}

/**
 * NIP-86 management RPC dispatcher: runs [method] with [params] against [actor] and wraps the
 * outcome with [resultJson] / [trueResult], or [errorJson]. Unknown methods return an
 * `unknown method` error.
 *
 * @param relayIdentityPubkeyHex reported as the spider's auth pubkey when no spider key is set.
 * @param onEventBanned fired with the banned id after `banevent` succeeds.
 */
private suspend fun dispatch(
  actor: PolicyActor,
  method: String,
  params: JsonArray,
  relayIdentityPubkeyHex: String?,
  onEventBanned: suspend (EventId) -> Unit,
  // True when cordn is enabled, which forces gift-wrap reads open; recipient-gating is then refused.
  cordnForcesOpenReads: Boolean,
): JsonObject = when (method) {
  // ── health / runtime ──
  "supportedmethods" -> {
    val arr = buildJsonArray {
      NIP86_SUPPORTED_METHODS.forEach { add(JsonPrimitive(it)) }
    }
    resultJson(arr)
  }

  "getloglevel" -> {
    val r = actor.getRuntimeSettings()
    resultJson(JsonPrimitive(r.logLevel))
  }

  "setloglevel" -> {
    val level = logLevelParam(params, 0)
    actor.patchRuntimeSettings(RuntimeSettingsPatch(logLevel = level))
    // The setting is stored before the live Log level changes, so a failed patch leaves the
    // running level as it was.
    Log.level = logLevelOf(level)
    trueResult()
  }

  "setspiderenabled" -> {
    val enabled = boolParam(params, 0)
    actor.patchRuntimeSettings(RuntimeSettingsPatch(spiderEnabled = enabled))
    trueResult()
  }

  "setspiderauthkey" -> {
    // params[0] = the spider's hex secret key, or null to fall back to the relay identity.
    val key = optNullableHex(params, 0)
    // spiderAuthKeySet is always true here, so a null key clears the stored spider key instead
    // of leaving it unchanged; getspidersettings then reports the relay identity as the auth
    // source.
    actor.patchRuntimeSettings(RuntimeSettingsPatch(spiderAuthKey = key, spiderAuthKeySet = true))
    trueResult()
  }

  "setspiderconfig" -> {
    // params[0] = an object with any subset of {owners, seed_relays, backfill_days,
    // retry_cooldown_secs}; absent fields are left untouched.
    val obj = objectParam(params, 0)
    // A field that is absent or not an array gives null, which leaves the stored value unchanged.
    // An empty array replaces the stored list with an empty one.
    val owners = (obj["owners"] as? JsonArray)?.map { spiderOwnerFromJson(it) }
    val seeds = (obj["seed_relays"] as? JsonArray)?.map { stringElem(it, "seed_relays[]") }
    actor.patchRuntimeSettings(
      RuntimeSettingsPatch(
        spiderOwners = owners,
        spiderSeedRelays = seeds,
        spiderBackfillDays = optInt(obj, "backfill_days"),
        spiderRetryCooldownSecs = optLong(obj, "retry_cooldown_secs"),
      ),
    )
    trueResult()
  }

  "getspidersettings" -> {
    val r = actor.getRuntimeSettings()
    // A stored key that RelayIdentity.fromHex cannot parse gives null here, so the reply falls
    // back to the relay identity even though a spider key is set.
    val authHex = r.spiderAuthKey?.let { RelayIdentity.fromHex(it)?.pubkey?.hex }
    val (source, pubkey) = when {
      authHex != null -> "spider-key" to authHex
      relayIdentityPubkeyHex != null -> "relay-identity" to relayIdentityPubkeyHex
      else -> "none" to null
    }
    val result: JsonElement = buildJsonObject {
      put("enabled", r.spiderEnabled)
      put("owners", buildJsonArray { r.spiderOwners.forEach { add(spiderOwnerJson(it)) } })
      put("seed_relays", buildJsonArray { r.spiderSeedRelays.forEach { add(JsonPrimitive(it)) } })
      put("backfill_days", r.spiderBackfillDays)
      put("retry_cooldown_secs", r.spiderRetryCooldownSecs)
      put("auth_source", source)
      // auth_pubkey is always present, and it is explicit JSON null when there is no source, so
      // clients can rely on the key being there.
      if (pubkey != null) put("auth_pubkey", pubkey) else put("auth_pubkey", JsonNull)
    }
    resultJson(result)
  }

  "setrelaymode" -> {
    val patch = relayModePatch(objectParam(params, 0))
    // cordn forces gift-wrap reads open, so a patch that gates them is refused.
    require(!(cordnForcesOpenReads && patch.giftwrapReadGated == true)) {
      "cordn is enabled, which forces gift-wrap reads open; recipient-gating is refused. " +
        "Run cordn on a separate relay to serve gated DMs."
    }
    actor.patchRuntimeSettings(patch)
    trueResult()
  }

  "getrelaymode" -> {
    // cordn forces reads open, so the stored gate flag is ignored while it is enabled.
    val r = actor.getRuntimeSettings()
    // The stored gate flag is kept as it is and only masked on read, so turning cordn off again
    // brings back the recipient-gated mode without a new setrelaymode call.
    val socialRead = r.giftwrapReadGated && !cordnForcesOpenReads
    val result: JsonElement = buildJsonObject {
      put("read_privacy", when {
        !socialRead -> "open"
        r.giftwrapAuthorCanRead -> "recipient_or_author"
        else -> "recipient_gated"
      })
      put("giftwrap_deletion", if (r.giftwrapDeletionPrevented) "prevent" else "honor")
      // The kinds are sorted so the reply is in a stable order whatever order the set iterates in.
      put("giftwrap_kinds", buildJsonArray { r.giftwrapKinds.sorted().forEach { add(JsonPrimitive(it)) } })
    }
    resultJson(result)
  }

  // ── identity / metadata ──
  "changerelayname" -> { actor.setRelayMeta(MetaField.NAME, stringParam(params, 0, "name")); trueResult() }
  "changerelaydescription" -> { actor.setRelayMeta(MetaField.DESCRIPTION, stringParam(params, 0, "description")); trueResult() }
  "changerelayicon" -> { actor.setRelayMeta(MetaField.ICON, stringParam(params, 0, "icon url")); trueResult() }

  // ── moderation ──
  "banevent" -> {
    val id = eventIdParam(params, 0); val reason = reasonParam(params, 1)
    actor.banEvent(id, reason)
    // This runs only after banEvent returns; if the ban throws, the callback is never fired.
    onEventBanned(id)
    trueResult()
  }

  "listbannedevents" -> buildJsonArray {
    actor.listBannedEvents().forEach { e ->
      addJsonObject {
        put("id", e.id.hex); e.reason?.let { put("reason", it) }
      }
    }
  }.let { resultJson(it) }

  "allowevent" -> { actor.allowEvent(eventIdParam(params, 0), reasonParam(params, 1)); trueResult() }
  "listeventsneedingmoderation" -> resultJson(buildJsonArray { })

  "banpubkey" -> { actor.banPubkey(pubkeyParam(params, 0), reasonParam(params, 1)); trueResult() }
  "unbanpubkey" -> { actor.unbanPubkey(pubkeyParam(params, 0)); trueResult() }
  "listbannedpubkeys" -> buildJsonArray {
    actor.listBannedPubkeys().forEach { p ->
      addJsonObject { put("pubkey", p.pubkey.hex); p.reason?.let { put("reason", it) } }
    }
  }.let { resultJson(it) }

  "allowpubkey" -> { actor.allowPubkey(pubkeyParam(params, 0), reasonParam(params, 1)); trueResult() }
  "unallowpubkey" -> { actor.unallowPubkey(pubkeyParam(params, 0)); trueResult() }
  "listallowedpubkeys" -> buildJsonArray {
    actor.listAllowedPubkeys().forEach { a ->
      addJsonObject { put("pubkey", a.pubkey.hex); a.reason?.let { put("reason", it) } }
    }
  }.let { resultJson(it) }

  "blockip" -> { actor.blockIp(stringParam(params, 0, "ip"), reasonParam(params, 1)); trueResult() }
  "unblockip" -> { actor.unblockIp(stringParam(params, 0, "ip")); trueResult() }
  "listblockedips" -> buildJsonArray {
    actor.listBlockedIps().forEach { ip ->
      addJsonObject { put("ip", ip.ip); ip.reason?.let { put("reason", it) } }
    }
  }.let { resultJson(it) }

  // ── Web of Trust ──
  "setwotenabled" -> {
    actor.patchRuntimeSettings(RuntimeSettingsPatch(wotEnabled = boolParam(params, 0)))
    trueResult()
  }

  "setwotcompute" -> { actor.patchRuntimeSettings(RuntimeSettingsPatch(wotComputeEnabled = boolParam(params, 0))); trueResult() }

  "setwotcutoff" -> {
    actor.patchRuntimeSettings(RuntimeSettingsPatch(spamInfluenceCutoff = numberParam(params, 0)))
    trueResult()
  }

  // params[0] = the observer pubkey hex, or null to clear it.
  "setwotobserver" -> {
    // primaryObserverSet is always true, so a null param clears the observer rather than being read
    // as "field absent" the way other patch fields are.
    actor.patchRuntimeSettings(RuntimeSettingsPatch(primaryObserverHex = optNullablePubkeyHex(params, 0), primaryObserverSet = true))
    trueResult()
  }

  "getwotsettings" -> {
    val r = actor.getRuntimeSettings()
    val wot = r.wot
    val result: JsonElement = buildJsonObject {
      put("enabled", r.wotEnabled)
      put("computing", r.wotComputeEnabled)
      put("configured", wot.primaryObserverHex != null)
      put("cutoff", wot.spamInfluenceCutoff)
      put("gate_writes", r.wotGateWrites)
      // Sorted for the same stable ordering as giftwrap_kinds and listwotexemptkinds.
      put("gate_writes_exempt_kinds", buildJsonArray { r.wotGateWritesExemptKinds.sorted().forEach { add(JsonPrimitive(it)) } })
      // observer is written as explicit null when no primary observer is set, matching configured
      // = false.
      if (wot.primaryObserverHex != null) put("observer", wot.primaryObserverHex) else put("observer", JsonNull)
    }
    resultJson(result)
  }

  // ── WoT write-gate: boolean toggle + exempt-kind set ──
  "setwotgatewrites" -> {
    actor.patchRuntimeSettings(RuntimeSettingsPatch(wotGateWrites = boolParam(params, 0)))
    trueResult()
  }
  "setwotexemptkinds" -> {
    actor.patchRuntimeSettings(RuntimeSettingsPatch(wotGateWritesExemptKinds = kindsParam(params, 0)))
    trueResult()
  }
  "listwotexemptkinds" -> buildJsonArray {
    actor.getRuntimeSettings().wotGateWritesExemptKinds.sorted().forEach { add(JsonPrimitive(it)) }
  }.let { resultJson(it) }

  "disallowkind" -> { actor.disallowKind(kindParam(params, 0)); trueResult() }
  "allowkind" -> { actor.allowKind(kindParam(params, 0)); trueResult() }
  "listallowedkinds" -> buildJsonArray {
    actor.listAllowedKinds().forEach { add(JsonPrimitive(it)) }
  }.let { resultJson(it) }

  // ── roles ("roles" and "tiers" are the same thing) ──
  "assignrole", "assigntier" -> {
    val pk = pubkeyParam(params, 0); val tier = stringParam(params, 1, "tier name")
    // Assignments made here are tagged ADMIN; listassignments reports only admin assignments.
    actor.assignTier(pk, tier, AclSource.ADMIN, reasonParam(params, 2))
    trueResult()
  }
  "unassignrole", "unassigntier" -> {
    // Only the ADMIN-sourced assignment is removed; what happens to tiers from other sources
    // depends on unassignTier.
    actor.unassignTier(pubkeyParam(params, 0), AclSource.ADMIN)
    trueResult()
  }
  "listpubkeysbytier" -> {
    val tier = stringParam(params, 0, "tier name")
    val arr = buildJsonArray { actor.listPubkeysByTier(tier).forEach { add(JsonPrimitive(it.hex)) } }
    resultJson(arr)
  }
  "listassignments" -> buildJsonArray {
    actor.listAdminAssignments().forEach { a ->
      addJsonObject {
        put("pubkey", a.pubkey.hex); put("tier", a.tier); put("source", a.source)
        a.reason?.let { put("reason", it) }
      }
    }
  }.let { resultJson(it) }

  "createtier" -> { actor.createTier(tierParam(params, 0)); trueResult() }
  "edittier" -> { actor.editTier(tierParam(params, 0)); trueResult() }
  "deletetier" -> { actor.deleteTier(stringParam(params, 0, "tier name")); trueResult() }
  "listtiers" -> buildJsonArray {
    actor.listTiers().forEach { add(tierJson(it)) }
  }.let { resultJson(it) }
  "gettier" -> {
    val name = stringParam(params, 0, "tier name")
    val tier = actor.listTiers().find { it.name == name }
    // A missing tier is reported as an error object, not as a null result, so callers can tell it
    // apart from a found tier.
    if (tier == null) errorJson("unknown tier \"$name\"") else resultJson(tierJson(tier))
  }

  // ── per-IP caps ──
  "setipcaps" -> {
    val o = objectParam(params, 0)
    actor.patchRuntimeSettings(
      RuntimeSettingsPatch(
        maxConnectionsPerIp = optInt(o, "max_connections_per_ip"),
        connectAttemptsPerMin = optInt(o, "connect_attempts_per_min"),
        eventsPerMinPerIp = optInt(o, "events_per_min_per_ip"),
      ),
    )
    trueResult()
  }
  "getipcaps" -> {
    val r = actor.getRuntimeSettings()
    val ip = r.ipCaps
    resultJson(buildJsonObject {
      put("max_connections_per_ip", ip.maxConnectionsPerIp)
      put("connect_attempts_per_min", ip.connectAttemptsPerMin)
      put("events_per_min_per_ip", ip.eventsPerMinPerIp)
    })
  }

  // ── NIP-29 invite defaults ──
  "setnip29invites" -> {
    val o = objectParam(params, 0)
    actor.patchRuntimeSettings(
      RuntimeSettingsPatch(
        inviteMaxUses = optInt(o, "invite_max_uses"),
        inviteExpiryHours = optInt(o, "invite_expiry_hours"),
      ),
    )
    trueResult()
  }
  "getnip29settings" -> {
    val ni = actor.getRuntimeSettings().nip29Invites
    resultJson(buildJsonObject {
      put("invite_max_uses", ni.inviteMaxUses)
      put("invite_expiry_hours", ni.inviteExpiryHours)
    })
  }

  // ── unknown ──
  else -> errorJson("unknown method: $method")
}

// Handles the blob management methods of the NIP-86 API.
private suspend fun dispatchBlob(
    call: ApplicationCall,
    blossom: BlossomOptions,
    method: String,
    params: JsonArray,
): JsonObject =
    when (method) {
        "listblobs" -> {
            val o = optObjectParam(params, 0)
            val limit = o?.let { optInt(it, "limit") } ?: 100
            // Limit defaults to 100 when absent; any value outside 1..1000, including zero or
            // negative, fails the request rather than being clamped.
            require(limit in 1..1000) { "limit must be 1..1000" }
            // The cursor is a blob's sha256 hex, the same value emitted as next_cursor, so a
            // client passes the last page's value back unchanged.
            val cursor = if (o != null) optSha(o, "cursor") else null
            val owner = if (o != null) optPubkey(o, "owner") else null
            val baseUrl = blossomBaseUrl(call, blossom)
            val rows =
                withContext(blockingQueryDispatcher) {
                    if (owner == null) {
                        blossom.blobStore.listAll(cursor, limit)
                    } else {
                        blossom.blobStore.listOwnedWithOwners(owner, cursor, limit)
                    }
                }
            resultJson(
                buildJsonObject {
                    putJsonArray("blobs") { rows.forEach { add(blobJson(baseUrl, it)) } }
                    // A full page means there may be more rows after the last one.
                    if (rows.size == limit) {
                        // With limit 100, a page of exactly 100 rows yields a cursor even if no
                        // rows follow, so the client may get one extra empty page ending with
                        // null.
                        put("next_cursor", rows.last().sha256Hex)
                    } else {
                        put("next_cursor", JsonNull)
                    }
                },
            )
        }

        "getblobstats" -> {
            // Only the 20 largest owners are reported in top_owners.
            val stats = withContext(blockingQueryDispatcher) { blossom.blobStore.stats(20) }
            resultJson(
                buildJsonObject {
                    put("count", stats.count)
                    put("bytes", stats.bytes)
                    put("owners", stats.owners)
                    put("sealed_claims", stats.sealedClaims)
                    put("sealed_bytes", stats.sealedBytes)
                    put("media_claims", stats.mediaClaims)
                    put("media_bytes", stats.mediaBytes)
                    putJsonArray("top_owners") {
                        stats.topOwners.forEach {
                            add(
                                buildJsonObject {
                                    put("pubkey", it.pubkeyHex)
                                    put("count", it.count)
                                    put("bytes", it.bytes)
                                },
                            )
                        }
                    }
                },
            )
        }

        "deleteblobsbyowner" -> {
            // Deletes every blob of the owner and returns how many were removed; zero is still a
            // success, unlike deleteblob.
            val deleted = blossom.blobStore.deleteAllForOwner(pubkeyParam(params, 0))
            resultJson(
                buildJsonObject {
                    put("deleted", deleted)
                },
            )
        }

        "deleteblob" -> {
            val sha = shaParam(params, 0)
            // A missing hash returns an error instead of true, so deleting twice fails the second
            // time.
            if (blossom.blobStore.purge(sha)) trueResult() else errorJson("blob not found")
        }

        else -> errorJson("unknown method: $method")
    }

private fun blobJson(
    baseUrl: String,
    row: BlobExportRow,
) = buildJsonObject {
    put("sha256", row.sha256Hex)
    put("size", row.size)
    put("type", row.mime)
    put("uploaded", row.uploaded)
    put("url", blobUrl(baseUrl, row.sha256Hex, row.mime))
    putJsonArray("owners") {
        row.owners.forEach {
            add(
                buildJsonObject {
                    put("pubkey", it.pubkeyHex)
                    put("uploaded", it.uploaded)
                },
            )
        }
    }
}

/**
 * Requires exactly 64 characters that all decode as hex, i.e. 32 bytes.
 */
internal fun isSha256Hex(hex: String) = hex.length == 64 && hex.hexToBytesStrict() != null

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
        giftwrapReadGated = giftwrapMode,
        giftwrapAuthorCanRead = recipientOnly,
        giftwrapDeletionPrevented = recipientsHonourDeletion,
        giftwrapKinds = kinds,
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

private suspend fun respondError(call: ApplicationCall, status: HttpStatusCode, error: String) =
    call.respondText(errorJson(error).toString(), RPC_RESPONSE_CONTENT_TYPE, status)
