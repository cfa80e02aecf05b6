package tools.relay.newlay.spider

/** One row out of the watermarks DB. */
class WatermarkRow(
    val urlHashHex: String,
    val streamId: Long,
    val createdAt: Long,
)
