package tools.relay.newlay.policy

/**
 * The pure per-pubkey behavior-score engine. Recovery is minute-ticked and lazy on activity — not
 * a timer. The score (0..100) maps to a multiplier step with hysteresis.
 *
 * The engine is pure of money and time: it sees `(event, epochMinute)` and reports whether the
 * step multiplier changed.
 */
class BehaviorScore(initialScore: Int = INITIAL_SCORE, private val hysteresisMargin: Int = 3) {
    /** Score in [0,100]. */
    var score: Int = initialScore.coerceIn(0, 100)
        private set

    /** The current multiplier-ladder step — updated lazily as the score crosses a threshold. */
    private var stepIndex: Int = rawStep(score)

    /** The minute the machine last advanced to ([NO_MINUTE] = never). See [advanceMinute]. */
    private var lastMinute: Long = NO_MINUTE
    /** Whether a violation was seen in the current minute; reset when the minute advances. */
    private var violationInMinute: Boolean = false
    /** Authed-accept credits banked this minute ([BehaviorEvent.AcceptedAuthedEvent]) — capped per minute. */
    private var authedCreditsInMinute: Int = 0

    /** The current score→multiplier step ({0.1×, 0.25×, 0.5×, 1.0×, 1.5×}). Changes only on a
     *  (hysteresis-filtered) step crossing. */
    val multiplier: Double get() = STEP_VALUES[stepIndex]

    /**
     * Record a behavioral [event] in [epochMinute]; returns the new step multiplier only when
     * the step changed, else null.
     *
     * Ordering: (1) advance the minute — recovery earned only across prior minutes;
     * (2) apply this event's own effect. A violation dents immediately and blocks the idle credit
     * of its own minute.
     */
    fun record(event: BehaviorEvent, epochMinute: Long): Double? {
        val prev = stepIndex
        advanceMinute(epochMinute)
        // Only this event raises the score; every other event lowers it, floored at 0.
        if (event == BehaviorEvent.AcceptedAuthedEvent) {
            // Clean-accept credit: capped per minute, so a hyper-active author cannot inflate the score.
            if (authedCreditsInMinute < AUTHED_CREDIT_CAP_PER_MIN) {
                authedCreditsInMinute += 1
                score = (score + event.delta).coerceAtMost(100)
            }
        } else {
            score = (score + event.delta).coerceAtLeast(0)
            // Every current non-credit event is a violation; the flag only cancels one minute of
            // idle credit in the next advance.
            if (event.isViolation) violationInMinute = true // cancels this minute's credit only
        }
        // Step comes from resolveStep, not rawStep, so small oscillations near a threshold do not
        // flip the multiplier.
        stepIndex = resolveStep()
        return if (stepIndex != prev) multiplier else null
    }

    /** Clock-only tick — advances recovery across elapsed minutes; returns the new multiplier
     *  if the step changed, else null. */
    fun tick(epochMinute: Long): Double? {
        val prev = stepIndex
        advanceMinute(epochMinute)
        stepIndex = resolveStep()
        return if (stepIndex != prev) multiplier else null
    }

    /** Advance recovery across elapsed minutes: each elapsed minute earns
     *  [RECOVERY_PER_CLEAN_MINUTE], except that a violation in the last recorded minute cancels one
     *  minute's credit. At most 50 minutes are credited per advance; the score is capped at 100.
     *  The violation flag and the per-minute authed-credit count reset. */
    private fun advanceMinute(epochMinute: Long) {
        val last = lastMinute
        // The first observed minute is only an anchor and earns no recovery.
        if (last == NO_MINUTE) {
            lastMinute = epochMinute // anchor the first minute
            return
        }
        // Earlier minutes are ignored, so a clock stepping back neither gains nor loses score.
        if (epochMinute <= last) return // idempotent within a minute; never moves backwards
        val elapsed = epochMinute - last
        // Example: last=10 with a violation, now=14 gives elapsed 4 and 3 clean minutes, +6 score.
        val completedCleanMinutes = elapsed - if (violationInMinute) 1L else 0L
        if (completedCleanMinutes > 0) {
            // Capping at 50 minutes also keeps the Long-to-Int conversion in range; 50 × 2 = 100
            // covers the whole scale.
            val gain = completedCleanMinutes.coerceAtMost(50L).toInt() * RECOVERY_PER_CLEAN_MINUTE
            score = (score + gain).coerceAtMost(100)
        }
        violationInMinute = false
        authedCreditsInMinute = 0 // per-minute by definition
        lastMinute = epochMinute
    }

    /** Map the raw score to a stable multiplier-step index with hysteresis: step up only when the
     *  score clears the next threshold by the margin; step down only when it falls clearly below. */
    private fun resolveStep(): Int {
        // Starts from the current step, so the result depends on history, not on the score alone.
        var step = stepIndex
        // Step up while the score is comfortably at/above the next threshold.
        while (step < STEP_LOWER.lastIndex && score >= STEP_LOWER[step + 1] + hysteresisMargin) step++
        // Step down while the score is clearly below the current step's threshold.
        while (step > 0 && score <= STEP_LOWER[step] - hysteresisMargin) step--
        return step
    }

    companion object {
        /** The highest step whose lower threshold [score] reaches; 0 if none. */
        fun rawStep(score: Int): Int = (STEP_LOWER.lastIndex downTo 0).firstOrNull { score >= STEP_LOWER[it] } ?: 0

        /**
         * Score 60 starts at step 3 (floor 50), multiplier 1.0.
         */
        const val INITIAL_SCORE = 60

        /** Per-minute authed-accept credit cap. */
        const val AUTHED_CREDIT_CAP_PER_MIN = 3
        /** Maximum minutes of absence credited by [reseed]. */
        const val FULL_RECOVERY_MINUTES = 30
        const val RECOVERY_PER_CLEAN_MINUTE = 2
        val STEP_VALUES = doubleArrayOf(0.1, 0.25, 0.5, 1.0, 1.5)
        /**
         * Must stay ascending and the same length as STEP_VALUES. With margin 3, stepping from 1.0
         * to 1.5 needs 83, and stepping back down from 1.0 needs 47 or less.
         */
        val STEP_LOWER = intArrayOf(0, 15, 30, 50, 80) // score floor for each step
        /** Sentinel for "no minute anchored yet". */
        private const val NO_MINUTE: Long = Long.MIN_VALUE

        /** Restore a parked score, crediting the minutes away at the idle rate, capped at [INITIAL_SCORE]. */
        fun reseed(parkedScore: Int, minutesAway: Long): Int {
            // Negative minutes are treated as 0; at most 30 minutes count, giving at most +60.
            val gain = (minutesAway.coerceIn(0, FULL_RECOVERY_MINUTES.toLong()).toInt() * RECOVERY_PER_CLEAN_MINUTE)
            return (parkedScore + gain).coerceIn(0, INITIAL_SCORE)
        }
    }
}
