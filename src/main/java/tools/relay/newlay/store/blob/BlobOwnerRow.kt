package tools.relay.newlay.store.blob

/**
 * uploaded is this owner's own claim time, which may differ from the blob's first upload.
 */
class BlobOwnerRow(
    val pubkeyHex: String,
    val uploaded: Long,
    /**
     * How this owner claimed the blob, defaulting to [BlobClaimClass.STANDARD]. A backup that dropped
     * this would restore a sealed blob as an ordinary one.
     */
    val claimClass: BlobClaimClass = BlobClaimClass.STANDARD,
)
