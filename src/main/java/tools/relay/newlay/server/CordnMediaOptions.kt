package tools.relay.newlay.server

/**
 * The media blob profile: its own per-blob cap, total byte ceiling and TTL.
 */
class CordnMediaOptions(
    val maxBlobBytes: Long,
    /** Total byte ceiling for the media family. */
    val totalBytes: Long = 0,
    val ttlSeconds: Long = 0,
) {
    init {
        // Checked separately, so a media profile cannot be built with a zero cap either.
        require(maxBlobBytes > 0) { "maxBlobBytes must be positive" }
    }
}
