/*
 * One blob's metadata and owner claims, carried through export and import.
 */
package tools.relay.newlay.store.blob

class BlobExportRow(
    val sha256Hex: String,
    val size: Long,
    val uploaded: Long,
    val mime: String,
    val owners: List<BlobOwnerRow>,
)
