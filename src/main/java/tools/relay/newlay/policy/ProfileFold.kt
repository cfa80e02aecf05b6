/*
 * Builds an effective limit profile by stacking optional profiles over a complete defaults profile
 * and then scaling it by a behavior multiplier. merge picks each overlay field when it is non-null
 * and the base field otherwise. fold merges the tier profile, then the admin overlay, onto the
 * defaults, and clamps the multiplier into the merged min/max envelope. It then scales five rate
 * fields, raises the proof-of-work minimum for low multipliers, and insists every field ended up
 * non-null. Nothing is read from shared state, so results depend only on the arguments.
 */
package tools.relay.newlay.policy

import kotlin.math.roundToInt

/**
 * Holds no fields, so calls from any thread see no shared state.
 */
object ProfileFold {

    /** [base] with every non-null field of [overlay] taking precedence. Null overlay → [base]. */
    fun merge(base: LimitProfile, overlay: LimitProfile?): LimitProfile {
        // A null overlay hands back the very same base instance, not a copy.
        if (overlay == null) return base
        // Because each field uses the elvis operator, an overlay can never clear a base value back
        // to null; a field is null afterwards only if it is null in both.
        return LimitProfile(
            canRead = overlay.canRead ?: base.canRead,
            canWrite = overlay.canWrite ?: base.canWrite,
            canSync = overlay.canSync ?: base.canSync,
            canAdmin = overlay.canAdmin ?: base.canAdmin,
            acceptedEventKinds = overlay.acceptedEventKinds ?: base.acceptedEventKinds,
            blockedEventKinds = overlay.blockedEventKinds ?: base.blockedEventKinds,
            maxMessageLength = overlay.maxMessageLength ?: base.maxMessageLength,
            maxEventTags = overlay.maxEventTags ?: base.maxEventTags,
            maxContentLength = overlay.maxContentLength ?: base.maxContentLength,
            requiredTags = overlay.requiredTags ?: base.requiredTags,
            createdAtMsecsAgo = overlay.createdAtMsecsAgo ?: base.createdAtMsecsAgo,
            createdAtMsecsAhead = overlay.createdAtMsecsAhead ?: base.createdAtMsecsAhead,
            minPowDifficulty = overlay.minPowDifficulty ?: base.minPowDifficulty,
            maxSubscriptions = overlay.maxSubscriptions ?: base.maxSubscriptions,
            maxFilters = overlay.maxFilters ?: base.maxFilters,
            maxLimit = overlay.maxLimit ?: base.maxLimit,
            maxSubIdLength = overlay.maxSubIdLength ?: base.maxSubIdLength,
            publishingRateLimit = overlay.publishingRateLimit ?: base.publishingRateLimit,
            filterRateLimit = overlay.filterRateLimit ?: base.filterRateLimit,
            reqCostBudget = overlay.reqCostBudget ?: base.reqCostBudget,
            bytesInPerMin = overlay.bytesInPerMin ?: base.bytesInPerMin,
            messagesPerMin = overlay.messagesPerMin ?: base.messagesPerMin,
            minBehaviorMultiplier = overlay.minBehaviorMultiplier ?: base.minBehaviorMultiplier,
            maxBehaviorMultiplier = overlay.maxBehaviorMultiplier ?: base.maxBehaviorMultiplier,
        )
    }

    /**
     * Pure fold: `defaults <- tier <- admin <- computed` per field. [behaviorMultiplier] is clamped
     * into the fully merged envelope; rate limits scale inside it; `minPowDifficulty`
     * gains [powBumpStep] when instantaneous behavior < 0.5. [generation] is stamped verbatim.
     * State is passed in — never read from an ambient clock.
     */
    fun fold(
        defaults: LimitProfile,
        tier: Tier?,
        adminOverlay: LimitProfile?,
        behaviorMultiplier: Double,
        powBumpStep: Int = 8,
        generation: Long = 0L,
    ): EffectiveProfile {
        // Later layers win: admin beats tier, tier beats defaults. A null tier or null admin
        // overlay leaves that layer out.
        val merged = merge(merge(defaults, tier?.profile), adminOverlay)

        // Both envelope bounds must survive the merge as non-null, or requireNotNull throws
        // IllegalArgumentException naming the field.
        val lo = requireField(merged.minBehaviorMultiplier, "minBehaviorMultiplier").toDouble()
        val hi = requireField(merged.maxBehaviorMultiplier, "maxBehaviorMultiplier").toDouble()
        // lo equal to hi is allowed and pins the applied multiplier to that single value.
        require(lo <= hi) { "behavior envelope inverted: $lo > $hi" }
        // With lo 0.25 and hi 2.0, an input of 3.0 becomes 2.0 and 0.1 becomes 0.25.
        val clamped = behaviorMultiplier.coerceIn(lo, hi)

        // Multiplies the merged limit by the clamped multiplier and rounds, with halves going up.
        // For example, 10 × 0.25 = 2.5 gives 3, and 3 × 0.1 = 0.3 rounds to 0, which the floor
        // lifts to 1, so a scaled rate is never below 1.
        fun rate(value: Int?, name: String): Int =
            (requireField(value, name).toDouble() * clamped).roundToInt().coerceAtLeast(1)

        // The test uses the clamped value, so when lo is 0.5 or more the bump never fires. With a
        // merged minimum of 20, a clamped 0.3 and the default step, the result is 28.
        val minPow = requireField(merged.minPowDifficulty, "minPowDifficulty") +
            if (clamped < 0.5) powBumpStep else 0

        // Non-rate fields pass through unscaled. tierName falls back to "default" when no tier is
        // given, and generation is copied as passed.
        return EffectiveProfile(
            canRead = requireField(merged.canRead, "canRead"),
            canWrite = requireField(merged.canWrite, "canWrite"),
            canSync = requireField(merged.canSync, "canSync"),
            canAdmin = requireField(merged.canAdmin, "canAdmin"),
            acceptedEventKinds = requireField(merged.acceptedEventKinds, "acceptedEventKinds"),
            blockedEventKinds = requireField(merged.blockedEventKinds, "blockedEventKinds"),
            maxMessageLength = requireField(merged.maxMessageLength, "maxMessageLength"),
            maxEventTags = requireField(merged.maxEventTags, "maxEventTags"),
            maxContentLength = requireField(merged.maxContentLength, "maxContentLength"),
            requiredTags = requireField(merged.requiredTags, "requiredTags"),
            createdAtMsecsAgo = requireField(merged.createdAtMsecsAgo, "createdAtMsecsAgo"),
            createdAtMsecsAhead = requireField(merged.createdAtMsecsAhead, "createdAtMsecsAhead"),
            minPowDifficulty = minPow,
            maxSubscriptions = requireField(merged.maxSubscriptions, "maxSubscriptions"),
            maxFilters = requireField(merged.maxFilters, "maxFilters"),
            maxLimit = requireField(merged.maxLimit, "maxLimit"),
            maxSubIdLength = requireField(merged.maxSubIdLength, "maxSubIdLength"),
            publishingRateLimit = rate(merged.publishingRateLimit, "publishingRateLimit"),
            filterRateLimit = rate(merged.filterRateLimit, "filterRateLimit"),
            reqCostBudget = rate(merged.reqCostBudget, "reqCostBudget"),
            bytesInPerMin = rate(merged.bytesInPerMin, "bytesInPerMin"),
            messagesPerMin = rate(merged.messagesPerMin, "messagesPerMin"),
            minBehaviorMultiplier = lo,
            maxBehaviorMultiplier = hi,
            appliedMultiplier = clamped,
            generation = generation,
            tierName = tier?.name ?: "default",
        )
    }

    /** Returns [value], or fails when the merged profile left the field unset. */
    private fun <T : Any?> requireField(value: T?, name: String): T =
        requireNotNull(value) { "defaults profile must be complete: $name is null after fold" }

    /** Highest-rank tier among those with a non-negative rank, or null. */
    fun highestRankTier(tiers: List<Tier>): Tier? =
        tiers.filter { it.rank >= 0 }.maxByOrNull { it.rank }
}
