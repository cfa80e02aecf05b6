package tools.relay.newlay.store.blob

/** One owner's attributed share of the blob store, used by [BlobStats.topOwners]. */
class OwnerUsage(
    val pubkeyHex: String,
    val count: Long,
    val bytes: Long,
)
