package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

/** The outcome of one GrapeRank run: every observee's scorecard and convergence info. */
public class GrapeRankResult(
    public val observer: PubKey,
    public val scorecards: List<Scorecard>,
    public val rounds: Int,
    public val converged: Boolean,
) {
    /**
     * Built on the first lookup. If observees repeat, the last scorecard wins.
     */
    private val byObservee: Map<PubKey, Scorecard> by lazy { scorecards.associateBy { it.observee } }

    public val userCount: Int
        get() = scorecards.size

    /**
     * Null when the observee has no scorecard.
     */
    public fun scorecard(observee: PubKey): Scorecard? = byObservee[observee]

    /** Influence of [observee] (0.0 when not found). */
    public fun influence(observee: PubKey): Double = byObservee[observee]?.influence ?: 0.0
}
