package tools.relay.newlay.policy

/**
 * The merged policy effective for one actor at one generation.
 */
data class EffectiveProfile(
    val canRead: Boolean,
    val canWrite: Boolean,
    val canSync: Boolean,
    val canAdmin: Boolean,
    val acceptedEventKinds: Set<Int>,
    val blockedEventKinds: Set<Int>,
    val maxMessageLength: Int,
    val maxEventTags: Int,
    val maxContentLength: Int,
    val requiredTags: Set<String>,
    val createdAtMsecsAgo: Long,
    val createdAtMsecsAhead: Long,
    val minPowDifficulty: Int,
    val maxSubscriptions: Int,
    val maxFilters: Int,
    val maxLimit: Int,
    val maxSubIdLength: Int,
    val publishingRateLimit: Int,
    val filterRateLimit: Int,
    val reqCostBudget: Int,
    val bytesInPerMin: Int,
    val messagesPerMin: Int,
    val minBehaviorMultiplier: Double,
    val maxBehaviorMultiplier: Double,
    /** The behavior multiplier applied for this actor. */
    val appliedMultiplier: Double,
    /** The state generation this profile was computed at. */
    val generation: Long,
    /** The name of the tier this actor maps to. */
    val tierName: String,
)
