package tools.relay.newlay.server

import io.ktor.http.ContentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.MetaField
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.acl.RuntimeSettingsPatch

val NIP86_CONTENT_TYPE = ContentType("application", "nostr+json+rpc")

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
    // clearSpiderAuthKey is always true here, so a null key clears the stored spider key instead
    // of leaving it unchanged; getspidersettings then reports the relay identity as the auth
    // source.
    actor.patchRuntimeSettings(RuntimeSettingsPatch(spiderAuthKey = key, clearSpiderAuthKey = true))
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
    actor.patchRuntimeSettings(RuntimeSettingsPatch(wotCutoff = numberParam(params, 0)))
    trueResult()
  }

  // params[0] = the observer pubkey hex, or null to clear it.
  "setwotobserver" -> {
    // clearWotObserver is always true, so a null param clears the observer rather than being read
    // as "field absent" the way other patch fields are.
    actor.patchRuntimeSettings(RuntimeSettingsPatch(wotObserverHex = optNullablePubkeyHex(params, 0), clearWotObserver = true))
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
