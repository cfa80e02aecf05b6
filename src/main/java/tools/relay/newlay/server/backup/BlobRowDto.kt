/*
 * Serializable form of a blob export row for backups, with toRow and from converting in each
 * direction between it and BlobExportRow. Each owner's claim class is flattened into two booleans
 * on export, and BlobOwnerDto.claimClass rebuilds it on import.
 */
package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable
import tools.relay.newlay.store.blob.BlobClaimClass
import tools.relay.newlay.store.blob.BlobExportRow
import tools.relay.newlay.store.blob.BlobOwnerRow

@Serializable
internal class BlobRowDto(
    val sha: String,
    val size: Long,
    val uploaded: Long,
    val mime: String,
    val owners: List<BlobOwnerDto>,
) {
    fun toRow() = BlobExportRow(
        sha256Hex = sha,
        size = size,
        uploaded = uploaded,
        mime = mime,
        owners = owners.map { BlobOwnerRow(it.pubkey, it.uploaded, it.claimClass()) },
    )

    companion object {
        fun from(row: BlobExportRow) = BlobRowDto(
            sha = row.sha256Hex,
            size = row.size,
            uploaded = row.uploaded,
            mime = row.mime,
            owners = row.owners.map {
                // SEALED_DOCUMENT sets only the sealed flag and SEALED_MEDIA only the media flag.
                // Any other class leaves both false and reads back as STANDARD.
                BlobOwnerDto(
                    it.pubkeyHex,
                    it.uploaded,
                    it.claimClass == BlobClaimClass.SEALED_DOCUMENT,
                    it.claimClass == BlobClaimClass.SEALED_MEDIA,
                )
            },
        )
    }
}
