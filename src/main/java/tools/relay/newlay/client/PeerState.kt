package tools.relay.newlay.client

/**
 * The peer's connection state.
 */
public sealed class PeerState {
    /** A connect attempt is in progress. */
    public data object Connecting : PeerState()

    /** The connection is up. */
    public data object Connected : PeerState()

    /**
     * Waiting before the next reconnect attempt. [untilMillis] is when the wait ends and
     * [consecutiveFailures] is the number of failed attempts in a row so far.
     */
    public data class Backoff(val untilMillis: Long, val consecutiveFailures: Int) : PeerState()

    /** Terminal: the peer will not connect again. */
    public data object Closed : PeerState()
}
