package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.blob.BlobStore

/**
 * Configuration for the blossom file-storage surface.
 *
 * [blobStore] backs the bytes; [maxBlobBytes] is the upload ceiling and must be positive.
 * [mirrorFetcher] is used for mirror fetches and [mirrorEnabled] gates mirroring.
 * [publicBaseUrl], when set, is the base used to build blob URLs.
 */
class BlossomOptions(
    val blobStore: BlobStore,
    val maxBlobBytes: Long = DEFAULT_MAX_BLOB_BYTES,
    val allowedMimeTypes: Set<String>? = null,
    val mirrorFetcher: MirrorFetcher? = null,
    val mirrorEnabled: Boolean = true,
    val publicBaseUrl: String? = null,
    /** Require authorization for the blob list. */
    val requireListAuth: Boolean = false,
    /** Membership check used when gating the blob list; by default everyone is a member. */
    val isMember: (PubKey) -> Boolean = { true },
    /** Cordn blob options; null when not configured. */
    val cordn: CordnBlobOptions? = null,
    /** GC sweep cadence, defaulting to once a day. */
    val gcIntervalMillis: Long = 86_400_000L,
    /** GC grace period, default one hour. */
    val gcGraceMillis: Long = 3_600_000L,
) {
    init {
        // require throws IllegalArgumentException, so zero or negative ceilings fail at
        // construction; the GC intervals and other values are not checked here.
        require(maxBlobBytes > 0) { "maxBlobBytes must be positive" }
    }

    companion object {
        /**
         * Binary megabytes: 100 * 1024 * 1024 = 104,857,600 bytes, computed in Long because of the
         * 100L.
         */
        const val DEFAULT_MAX_BLOB_BYTES = 100L * 1024 * 1024 // 100 MB
    }
}
