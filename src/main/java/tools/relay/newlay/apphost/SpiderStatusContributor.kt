/*
 * Renders the spider's per-owner status as JSON in a summary and a detail form. The service is
 * fetched through a supplier on every call, so each call sees whatever service the supplier
 * currently returns, and both views return null while there is none. The companion's render
 * functions take the status list and the current time as arguments, so the clock and the
 * relay-list choice can be injected.
 */
package tools.relay.newlay.apphost

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tools.relay.newlay.server.StatusContributor
import tools.relay.newlay.spider.SpiderService
import tools.relay.newlay.spider.SpiderStatus

// StatusContributor that surfaces the spider's health in two tiers: a summary,
// and a detail view with per-stream and demoted-relay information.
class SpiderStatusContributor(
    private val spider: () -> SpiderService?,
    private val showRelays: () -> Boolean = { false },
    private val nowSeconds: () -> Long = { wallclockMillis() / 1000L },
) : StatusContributor {

    override suspend fun spiderStatus(): JsonElement? {
        // No running spider yields null rather than an empty object.
        val service = spider() ?: return null
        // The relay-listing flag and the current time are both read fresh on each call.
        return render(service.status(), showRelays(), nowSeconds())
    }

    override suspend fun spiderStatusDetail(): JsonElement? {
        // The detail view always lists relays, so showRelays is not consulted here.
        val service = spider() ?: return null
        return renderDetail(service.status(), nowSeconds())
    }

    companion object {
        internal fun render(owners: List<SpiderStatus>, showRelays: Boolean, now: Long): JsonObject = buildJsonObject {
            // One object per owner, in the order the service's status list returns them.
            putJsonArray("owners") {
                for (owner in owners) {
                    addJsonObject {
                        // Only the first 8 hex characters of the owner key are exposed.
                        put("owner", owner.ownerHex.take(8))
                        put("relays_connected", owner.relaysConnected.size)
                        if (showRelays) {
                            // The full URL list appears only when showRelays is true; the
                            // relays_connected count is always present.
                            putJsonArray("relays") { for (r in owner.relaysConnected) add(r) }
                        }
                        put("follows_total", owner.followCount)
                        put("follows_covered", owner.authorsCovered)
                        put("follows_uncovered", owner.authorsUncovered)
                        put("events_ingested", owner.eventsIngested)
                        // The summary gives only the stream count; the detail view lists each
                        // stream instead.
                        put("streams", owner.streams.size)
                        put("notification_streams", owner.streams.count { it.notification })
                        val replan = owner.lastPlanAtEpochSeconds
                        if (replan != null) {
                            // Clamped at zero, so a plan time ahead of now (replan 105, now 100)
                            // reports 0 instead of -5.
                            put("last_replan_seconds_ago", (now - replan).coerceAtLeast(0))
                        } else {
                            // An owner that has never planned reports an explicit null, keeping
                            // the key present.
                            put("last_replan_seconds_ago", JsonNull)
                        }
                    }
                }
            }
        }

        // Detail view: per-stream relay / authors / events-ingested / watermark, plus each
        // owner's demoted relays with their retry ETA (null when unknown).
        internal fun renderDetail(owners: List<SpiderStatus>, now: Long): JsonObject = buildJsonObject {
            // Constant true, since spiderStatusDetail returns null before rendering when no
            // service exists.
            put("enabled", true)
            putJsonArray("owners") {
                for (owner in owners) {
                    addJsonObject {
                        put("owner", owner.ownerHex.take(8))
                        put("relays_connected", owner.relaysConnected.size)
                        putJsonArray("relays") { for (r in owner.relaysConnected) add(r) }
                        put("follows_total", owner.followCount)
                        put("follows_covered", owner.authorsCovered)
                        put("follows_uncovered", owner.authorsUncovered)
                        put("events_ingested", owner.eventsIngested)
                        // Counts only streams flagged as notification streams; the total shows as
                        // the length of the streams array.
                        put("notification_streams", owner.streams.count { it.notification })
                        val replan = owner.lastPlanAtEpochSeconds
                        if (replan != null) {
                            put("last_replan_seconds_ago", (now - replan).coerceAtLeast(0))
                        } else {
                            put("last_replan_seconds_ago", JsonNull)
                        }
                        putJsonArray("streams") {
                            for (stream in owner.streams) {
                                addJsonObject {
                                    put("relay", stream.relayUrl)
                                    put("authors", stream.authorCount)
                                    put("notification", stream.notification)
                                    put("events_ingested", stream.eventsIngested)
                                    // The watermark and the retry ETA are written as explicit JSON
                                    // null when absent, so every stream and demoted entry carries
                                    // the same keys.
                                    if (stream.watermark != null) {
                                        put("watermark", stream.watermark)
                                    } else {
                                        put("watermark", JsonNull)
                                    }
                                }
                            }
                        }
                        putJsonArray("demoted") {
                            for (demoted in owner.demoted) {
                                addJsonObject {
                                    put("relay", demoted.url)
                                    if (demoted.retryEtaSeconds != null) {
                                        put("retry_eta_seconds", demoted.retryEtaSeconds)
                                    } else {
                                        put("retry_eta_seconds", JsonNull)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
