package tools.relay.newlay.store.blob

/**
 * Global blob-store summary plus a top-owner ranking.
 */
class BlobStats(
    val count: Long,
    val bytes: Long,
    val owners: Long,
    val topOwners: List<OwnerUsage>,
    /** Sealed-claim and sealed-media accounting; each figure defaults to 0. */
    val sealedClaims: Long = 0,
    val sealedBytes: Long = 0,
    val mediaClaims: Long = 0,
    val mediaBytes: Long = 0,
)
