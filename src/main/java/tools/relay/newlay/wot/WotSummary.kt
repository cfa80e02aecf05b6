package tools.relay.newlay.wot

/**
 * A WoT summary (status serving).
 *
 * - [computed]: whether a recompute has happened.
 * - [lastComputedSeconds] / [rounds]: the last recompute (null/null before the first).
 * - [scoredUsers]: scored users for the observer.
 * - [trustedUsers]: scored users counted as trusted.
 */
public class WotSummary(
    public val computed: Boolean,
    public val lastComputedSeconds: Long?,
    public val rounds: Int?,
    public val scoredUsers: Int,
    public val trustedUsers: Int,
)
