package tools.relay.newlay.spider

/** Immutable snapshot of one stream. */
class StreamStatus(
    val relayUrl: String,
    val streamId: Long,
    val authorCount: Int,
    val notification: Boolean,
    val watermark: Long?,
    val eventsIngested: Long,
    val peerGeneration: Long,
)
