package tools.relay.newlay.client

/**
 * Observation sink for a peer client.
 *
 * The client fires events through this sink; [PeerHealth] is an in-memory, URL-keyed
 * implementation. Custom sinks can be supplied instead.
 *
 * Methods are non-suspending — implementations are expected to update in-memory state only.
 */
public interface PeerHealthSink {
    /** A WebSocket handshake completed. */
    public fun connectSucceeded(
        url: String,
        atMillis: Long,
    )

    /** A WebSocket handshake did not complete (timeout, refusal, protocol error). */
    public fun connectFailed(
        url: String,
        atMillis: Long,
        error: String?,
    )

    /** A live connection was torn down. [error] is non-null when it was an anomalous close. */
    public fun disconnected(
        url: String,
        atMillis: Long,
        error: String?,
    )

    /** A round-trip time sample was observed. */
    public fun rttSampled(
        url: String,
        rttMillis: Long,
    )

    /** One or more `EVENT` frames were received from [url]. */
    public fun eventsReceived(
        url: String,
        count: Int,
    )

    /**
     * The peer rejected our NIP-42 AUTH.
     * Default no-op so custom sinks opt in.
     */
    public fun authRejected(
        url: String,
        atMillis: Long,
        reason: String?,
    ) {
        // no-op
    }

    /** No-op sink. */
    public object Noop : PeerHealthSink {
        /**
         * authRejected is not overridden here, so it falls back to the interface's default no-op.
         */
        override fun connectSucceeded(url: String, atMillis: Long) = Unit
        override fun connectFailed(url: String, atMillis: Long, error: String?) = Unit
        override fun disconnected(url: String, atMillis: Long, error: String?) = Unit
        override fun rttSampled(url: String, rttMillis: Long) = Unit
        override fun eventsReceived(url: String, count: Int) = Unit
    }
}
