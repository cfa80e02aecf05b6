package tools.relay.newlay.store.blob

/**
 * Result of storing a blob. [created] tells whether the blob was new; [ownerUploaded] is the upload
 * time recorded in the owner's claim.
 */
class StoredBlob(
    val meta: BlobMeta,
    val created: Boolean,
    val ownerUploaded: Long,
)
