/*
 * Builds the `/status` JSON from a StatusOptions instance. buildStatusJson first gathers every
 * live value: spider status, uptime, per-kind counts, blob count, wot status, writer stats and
 * listener lag. It then assembles nested objects. Absent optional values are written as explicit
 * JSON nulls, so every key is always present. wotJson formats the wot section relative to the
 * current wall-clock second.
 */
package tools.relay.newlay.server

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The `/status` JSON document.
 */
suspend fun buildStatusJson(opts: StatusOptions): JsonObject {
    // A null here, whether there is no contributor or the contributor returns null, reports spider
    // as disabled and its key as null.
    val spider = opts.statusContributor?.spiderStatus()
    // Clamped at zero so clock skew never yields a negative uptime.
    val uptimeSeconds = (opts.wallclockMillis() - opts.startedAtMillis).coerceAtLeast(0L) / 1000
    val eventsByKind = opts.eventsByKind()
    val blobCount = opts.blobCount?.invoke()
    val wot = opts.wotStatus?.invoke()
    // The clock is read a second time, so nowSeconds may be slightly later than the instant used
    // for uptime.
    val nowSeconds = opts.wallclockMillis() / 1000
    val writer = opts.writerStats()
    val lag = opts.listenerLag()

    return buildJsonObject {
        put("relay", buildJsonObject {
            put("software", opts.software)
            put("version", opts.version)
            // Writes an explicit null so the self key exists even when no pubkey is configured.
            if (opts.selfPubkeyHex != null) put("self", opts.selfPubkeyHex) else put("self", JsonNull)
        })
        put("uptime_seconds", uptimeSeconds)
        put("subsystems", buildJsonObject {
            put("nip29", opts.nip29Enabled)
            put("nip43", opts.nip43Enabled)
            put("nip86", opts.nip86Enabled)
            put("wot", opts.wotEnabled)
            // Blossom counts as enabled exactly when a blob-count callback was supplied.
            put("blossom", opts.blobCount != null)
            put("spider", spider != null)
            put("search", opts.searchEnabled)
        })
        put("store", buildJsonObject {
            put("lifetime_writes", opts.lifetimeWrites)
            put("events_by_kind", buildJsonObject {
                // Kinds become string keys because JSON object keys are strings, for example "1":
                // 42.
                for ((kind, count) in eventsByKind) put(kind.toString(), count)
            })
            if (blobCount != null) put("blobs", blobCount) else put("blobs", JsonNull)
            put("writer", buildJsonObject {
                put("batches_committed", writer.batchesCommitted)
                put("batches_failed", writer.batchesFailed)
                put("events_stored", writer.eventsStored)
            })
            put("listener_lag", buildJsonObject {
                for ((channel, lagValue) in lag) put(channel, lagValue)
            })
        })
        put("spider", spider ?: JsonNull)
        put("wot", if (wot != null) wotJson(wot, nowSeconds) else JsonNull)
    }
}

private fun wotJson(wot: WotStatus, nowSeconds: Long): JsonObject = buildJsonObject {
    val s = wot.summary
    // Only the first eight characters of the observer hex are exposed.
    put("observer", wot.observerHex.take(8))
    put("computed", s.computed)
    // For example, now 1000 and last computed 940 gives 60. A timestamp later than now clamps to
    // 0, and a missing timestamp yields null.
    val secondsAgo = s.lastComputedSeconds?.let { (nowSeconds - it).coerceAtLeast(0) }
    if (secondsAgo != null) put("last_computed_seconds_ago", secondsAgo) else put("last_computed_seconds_ago", JsonNull)
    if (s.rounds != null) put("rounds", s.rounds) else put("rounds", JsonNull)
    put("scored_users", s.scoredUsers)
    put("trusted_users", s.trustedUsers)
    put("cutoff", wot.cutoff)
}
