package tools.relay.newlay.wot

/**
 * One `wot_meta` record: where the last recompute left the server. Width is the codec's
 * ([WotScores.META_SIZE]).
 */
class WotMeta(
    /** Rounds the last recompute ran. */
    val rounds: Int,
    /** Wall-clock seconds of the recompute. */
    val updatedAtSeconds: Long,
    /** Users touched by the recompute. */
    val userCount: Int,
)
