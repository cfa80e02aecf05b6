package tools.relay.newlay.server

/**
 * Configuration for an outbound commit subscription. Every value must be positive.
 *
 * @property historyCapacity retained history ceiling.
 * @property liveCapacity bound of the live delivery buffer.
 * @property killAfterConsecutiveDrops number of consecutive drops after which a
 *   consumer is terminated.
 * @property stallTimeoutMillis how long a consumer may make no progress before it
 *   is terminated.
 * @property socketQueueCapacity per-socket send-queue capacity.
 * @property maxInFlightEvents maximum committed events a connection may process
 *   concurrently.
 */
class OutboundOptions(
    val historyCapacity: Int = 384,
    val liveCapacity: Int = 128,
    val killAfterConsecutiveDrops: Int = 256,
    val stallTimeoutMillis: Long = 10_000L,
    val socketQueueCapacity: Int = 16,
    val maxInFlightEvents: Int = 16,
) {
    /**
     * require throws IllegalArgumentException during construction, so no instance with a zero or
     * negative value can exist. The checks run in order, so only the first failing one is
     * reported.
     */
    init {
        require(historyCapacity > 0) { "historyCapacity must be positive" }
        require(liveCapacity > 0) { "liveCapacity must be positive" }
        require(killAfterConsecutiveDrops > 0) { "killAfterConsecutiveDrops must be positive" }
        require(stallTimeoutMillis > 0) { "stallTimeoutMillis must be positive" }
        require(socketQueueCapacity > 0) { "socketQueueCapacity must be positive" }
        require(maxInFlightEvents > 0) { "maxInFlightEvents must be positive" }
    }
}
