package tools.relay.newlay.store.blob

/** One blob an owner has claimed, paired with that owner's upload timestamp. */
class OwnedBlob(
    val meta: BlobMeta,
    val uploaded: Long,
)
