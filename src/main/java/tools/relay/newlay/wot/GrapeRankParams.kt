/*
 * Holds the tuning values for one GrapeRank run, each with a default, and checks two of them at
 * construction so that an invalid rigor or iteration cap throws before any run starts.
 */
package tools.relay.newlay.wot

/**
 * GrapeRank parameters.
 *  - [rigor]: must lie in the open interval (0,1).
 *  - [maxIterations]: must be positive.
 */
public class GrapeRankParams(
    public val rigor: Double = 0.50,
    public val attenuationFactor: Double = 0.85,
    public val followRating: Double = 1.0,
    public val followConfidence: Double = 0.03,
    public val followConfidenceOfObserver: Double = 0.50,
    public val muteRating: Double = -0.1,
    public val muteConfidence: Double = 0.5,
    public val reportRating: Double = -0.1,
    public val reportConfidence: Double = 0.5,
    public val verifiedUserInfluenceCutoff: Double = 0.02,
    public val trustedReporterInfluenceCutoff: Double = 0.1,
    public val verifiedMuterInfluenceCutoff: Double = 0.01,
    public val convergenceThreshold: Double = 1.0e-4,
    public val maxIterations: Int = 100,
) {
    init {
        // Both bounds are exclusive, so a rigor of exactly 0.0 or 1.0 throws
        // IllegalArgumentException; a NaN rigor also throws because both comparisons are false.
        require(rigor > 0.0 && rigor < 1.0) { "rigor must be in (0,1)" }
        require(maxIterations > 0) { "maxIterations must be positive" }
    }
}
