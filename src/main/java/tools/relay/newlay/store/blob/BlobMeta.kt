/*
 * A decoded blob_meta row; ownerCount counts the remaining owner claims.
 */
package tools.relay.newlay.store.blob

class BlobMeta(
    val sha256Hex: String,
    val size: Long,
    val uploaded: Long,
    val ownerCount: Int,
    val mime: String,
)
