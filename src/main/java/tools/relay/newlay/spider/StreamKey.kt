package tools.relay.newlay.spider

/** Identifies one stream on one relay. */
data class StreamKey(val relayUrl: String, val streamId: Long)
