/*
 * Holds one tier's limits as read from a TOML table and converts them into a LimitProfile. Every
 * key is nullable and defaults to null, so a table may set any subset of keys and the rest stay
 * null. Conversion is a single pass: toProfile copies each snake_case key into the matching
 * camelCase LimitProfile argument.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable
import tools.relay.newlay.policy.LimitProfile

/** TOML table of a tier's limits; [toProfile] turns it into a [LimitProfile]. */
@Serializable
data class TierToml(
    val rank: Int? = null,
    val can_read: Boolean? = null,
    val can_write: Boolean? = null,
    val can_sync: Boolean? = null,
    val can_admin: Boolean? = null,
    val accepted_event_kinds: Set<Int>? = null,
    val blocked_event_kinds: Set<Int>? = null,
    val max_message_length: Int? = null,
    val max_event_tags: Int? = null,
    val max_content_length: Int? = null,
    val required_tags: Set<String>? = null,
    val created_at_msecs_ago: Long? = null,
    val created_at_msecs_ahead: Long? = null,
    val min_pow_difficulty: Int? = null,
    val max_subscriptions: Int? = null,
    val max_filters: Int? = null,
    val max_limit: Int? = null,
    val max_sub_id_length: Int? = null,
    val publishing_rate_limit: Int? = null,
    val filter_rate_limit: Int? = null,
    val req_cost_budget: Int? = null,
    val bytes_in_per_min: Int? = null,
    val messages_per_min: Int? = null,
    val behavior_multiplier: MultiplierToml? = null,
) {
    /**
     * Each value is passed through unchanged, including nulls, so a key missing from the table
     * reaches the profile as null. The one nested table, behavior_multiplier, is flattened into
     * two arguments. If that table is absent, the safe calls make both minBehaviorMultiplier and
     * maxBehaviorMultiplier null, rather than failing.
     */
    fun toProfile() = LimitProfile(
        canRead = can_read,
        canWrite = can_write,
        canSync = can_sync,
        canAdmin = can_admin,
        acceptedEventKinds = accepted_event_kinds,
        blockedEventKinds = blocked_event_kinds,
        maxMessageLength = max_message_length,
        maxEventTags = max_event_tags,
        maxContentLength = max_content_length,
        requiredTags = required_tags,
        createdAtMsecsAgo = created_at_msecs_ago,
        createdAtMsecsAhead = created_at_msecs_ahead,
        minPowDifficulty = min_pow_difficulty,
        maxSubscriptions = max_subscriptions,
        maxFilters = max_filters,
        maxLimit = max_limit,
        maxSubIdLength = max_sub_id_length,
        publishingRateLimit = publishing_rate_limit,
        filterRateLimit = filter_rate_limit,
        reqCostBudget = req_cost_budget,
        bytesInPerMin = bytes_in_per_min,
        messagesPerMin = messages_per_min,
        minBehaviorMultiplier = behavior_multiplier?.min,
        maxBehaviorMultiplier = behavior_multiplier?.max,
    )
}
