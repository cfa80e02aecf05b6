package tools.relay.newlay.server

import tools.relay.newlay.policy.KeyedRateLimiter

/**
 * cordn blob store options.
 *
 * [maxBlobBytes] is the per-blob cap of the default profile and must be
 * positive; [media] is an optional second profile with its own cap.
 */
class CordnBlobOptions(
    val maxBlobBytes: Long,
    val quotaBytes: Long = 0,
    val quotaBlobs: Long = 0,
    val totalBytes: Long = 0,
    val idleTtlSeconds: Long = 0,
    val ipLimiter: KeyedRateLimiter? = null,
    /** Optional media profile. */
    val media: CordnMediaOptions? = null,
) {
    init {
        // A zero or negative cap is rejected at construction, so every built instance has a usable
        // default cap.
        require(maxBlobBytes > 0) { "maxBlobBytes must be positive" }
    }

    /** The larger of the default and media profiles' per-blob caps. */
    val maxAnyBlobBytes: Long get() = maxOf(maxBlobBytes, media?.maxBlobBytes ?: 0L)

    companion object {
        /** A token's lifetime ceiling in seconds. */
        const val MAX_TOKEN_LIFETIME_SECONDS = 600L
    }
}
