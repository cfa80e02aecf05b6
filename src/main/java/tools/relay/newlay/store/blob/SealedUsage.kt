package tools.relay.newlay.store.blob

/**
 * Usage totals for sealed blobs: count, byte total and the time of the last upload.
 */
class SealedUsage(
    val count: Long,
    val bytes: Long,
    val lastUpload: Long,
)
