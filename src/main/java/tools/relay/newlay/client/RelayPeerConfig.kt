package tools.relay.newlay.client

/**
 * Per-peer connection tuning.
 *
 * @property connectTimeoutMillis Connect timeout in milliseconds.
 * @property requestTimeoutMillis Request timeout in milliseconds.
 * @property backoff Reconnect policy — see [BackoffPolicy].
 * @property stableConnectionMillis How long a connection must stay up to count as stable.
 * @property subscriptionBufferCapacity Buffer capacity for subscription items.
 */
public class RelayPeerConfig(
    public val connectTimeoutMillis: Long = 10_000,
    public val requestTimeoutMillis: Long = 30_000,
    public val backoff: BackoffPolicy = BackoffPolicy(),
    public val stableConnectionMillis: Long = 30_000,
    public val subscriptionBufferCapacity: Int = 4096,
)
