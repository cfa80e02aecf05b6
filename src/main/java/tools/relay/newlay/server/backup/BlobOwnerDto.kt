package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable
import tools.relay.newlay.store.blob.BlobClaimClass

@Serializable
internal class BlobOwnerDto(
    val pubkey: String,
    val uploaded: Long,
    val sealed: Boolean = false,
    val media: Boolean = false,
) {
    /** Reconstruct the claim class; rows with neither flag set are STANDARD. */
    fun claimClass(): BlobClaimClass = when {
        // Media is checked first, so a row with both flags set restores as SEALED_MEDIA.
        media -> BlobClaimClass.SEALED_MEDIA
        sealed -> BlobClaimClass.SEALED_DOCUMENT
        else -> BlobClaimClass.STANDARD
    }
}
