package tools.relay.newlay.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import tools.relay.newlay.policy.EffectiveProfile

/**
 * Renders an [EffectiveProfile] into the limit fields the relay advertises — as a limits payload
 * and as the NIP-11 `limitation` object.
 *
 * The current window is compared against the [best] window: `auth_for_read` / `auth_for_write`
 * are true when the best window differs from the current one in the read / write fields.
 */
object LimitsRenderer {

    /**
     * The limits map for [current] given the [best] window.
     */
    fun limitsPayload(current: EffectiveProfile, best: EffectiveProfile): JsonObject = buildJsonObject {
        put("can_read", current.canRead)
        put("can_write", current.canWrite)
        // The comparison uses !=, not >, so any difference from best sets the flag, even a lower
        // cap in best.
        put("auth_for_read", authForRead(current, best))
        put("auth_for_write", authForWrite(current, best))
        // maxMessageLength feeds both authForRead and authForWrite.
        put("max_message_length", current.maxMessageLength)
        put("max_subscriptions", current.maxSubscriptions)
        put("max_filters", current.maxFilters)
        put("max_limit", current.maxLimit)
        put("max_event_tags", current.maxEventTags)
        put("max_content_length", current.maxContentLength)
        put("behavior_multiplier", current.appliedMultiplier)
    }

    /**
     * `auth_for_read`: true when [best] differs from [cur] in `canRead`, message length,
     * subscription, filter or limit caps.
     */
    internal fun authForRead(cur: EffectiveProfile, best: EffectiveProfile): Boolean =
        best.canRead != cur.canRead ||
            best.maxMessageLength != cur.maxMessageLength ||
            best.maxSubscriptions != cur.maxSubscriptions ||
            best.maxFilters != cur.maxFilters ||
            best.maxLimit != cur.maxLimit

    /** `auth_for_write`: true when [best] differs from [cur] in the write fields. */
    internal fun authForWrite(cur: EffectiveProfile, best: EffectiveProfile): Boolean =
        best.canWrite != cur.canWrite ||
            best.maxMessageLength != cur.maxMessageLength ||
            best.maxEventTags != cur.maxEventTags ||
            best.maxContentLength != cur.maxContentLength

    /**
     * The NIP-11 `limitation` object. Same shape as [limitsPayload] plus the relay-level write
     * gates and the NIP-11 extras (`payment_required`, `restricted_writes`), rendered for the
     * anonymous profile [anon].
     */
    fun nip11Limitation(anon: EffectiveProfile, best: EffectiveProfile, nowMs: Long): JsonObject = buildJsonObject {
        // Every limitsPayload field is copied first. None of the keys added below repeat those
        // keys, so nothing gets overwritten.
        limitsPayload(anon, best).forEach { (k, v) -> put(k, v) }
        // The anon access window — accepted/blocked kinds and required tags (sorted so the
        // output order is deterministic), PoW floor, timestamp-window bounds (plus the derived
        // lower/upper epoch limits in seconds) and the rate limits.
        putJsonArray("accepted_event_kinds") { anon.acceptedEventKinds.sorted().forEach { add(it) } }
        putJsonArray("blocked_event_kinds") { anon.blockedEventKinds.sorted().forEach { add(it) } }
        putJsonArray("required_tags") { anon.requiredTags.sorted().forEach { add(it) } }
        put("min_pow_difficulty", anon.minPowDifficulty)
        put("created_at_msecs_ago", anon.createdAtMsecsAgo)
        put("created_at_msecs_ahead", anon.createdAtMsecsAhead)
        // Integer division truncates to seconds. For example, nowMs 10_000_000 and ago 3_600_000
        // give 6400, and ahead 900_000 gives an upper limit of 10900.
        put("created_at_lower_limit", (nowMs - anon.createdAtMsecsAgo) / 1000)
        put("created_at_upper_limit", (nowMs + anon.createdAtMsecsAhead) / 1000)
        put("filter_rate_limit", anon.filterRateLimit)
        put("publishing_rate_limit", anon.publishingRateLimit)
        put("max_subid_length", anon.maxSubIdLength)
        // Auth is required when the anonymous profile lacks either read or write.
        put("auth_required", !anon.canRead || !anon.canWrite)
        // Always false here.
        put("payment_required", false)
        // Follows anonymous write access only.
        put("restricted_writes", !anon.canWrite)
    }
}
