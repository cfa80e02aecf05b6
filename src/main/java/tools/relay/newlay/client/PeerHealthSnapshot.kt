package tools.relay.newlay.client

/** Per-peer counters snapshot. Suitable for read-only projection. */
public class PeerHealthSnapshot(
    public val connectSuccesses: Long,
    public val connectFailures: Long,
    public val disconnects: Long,
    public val eventsReceived: Long,
    public val rttEwmaMillis: Double?,
    public val lastError: String?,
    public val lastConnectedMillis: Long?,
)
