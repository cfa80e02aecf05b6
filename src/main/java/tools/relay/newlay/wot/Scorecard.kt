package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

/** One row of a GrapeRank run: an observee's scores from the observer's point of view. */
public class Scorecard(
    public val observer: PubKey,
    public val observee: PubKey,
    public val influence: Double,
    public val averageScore: Double,
    public val confidence: Double,
    public val input: Double,
)
