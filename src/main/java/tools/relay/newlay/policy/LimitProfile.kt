/*
 * Holds an optional set of relay permissions and limits, such as accepted event kinds, size caps,
 * time windows and rate limits, as one serializable value.
 */
package tools.relay.newlay.policy

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so serialized input may leave any field out; no
 * check ties fields together, such as the min and max multipliers.
 */
@Serializable
data class LimitProfile(
    val canRead: Boolean? = null,
    val canWrite: Boolean? = null,
    val canSync: Boolean? = null,
    val canAdmin: Boolean? = null,
    val acceptedEventKinds: Set<Int>? = null,
    val blockedEventKinds: Set<Int>? = null,
    val maxMessageLength: Int? = null,
    val maxEventTags: Int? = null,
    val maxContentLength: Int? = null,
    val requiredTags: Set<String>? = null,
    val createdAtMsecsAgo: Long? = null,
    val createdAtMsecsAhead: Long? = null,
    val minPowDifficulty: Int? = null,
    val maxSubscriptions: Int? = null,
    val maxFilters: Int? = null,
    val maxLimit: Int? = null,
    val maxSubIdLength: Int? = null,
    val publishingRateLimit: Int? = null,
    val filterRateLimit: Int? = null,
    val reqCostBudget: Int? = null,
    val bytesInPerMin: Int? = null,
    val messagesPerMin: Int? = null,
    val minBehaviorMultiplier: Double? = null,
    val maxBehaviorMultiplier: Double? = null,
)
