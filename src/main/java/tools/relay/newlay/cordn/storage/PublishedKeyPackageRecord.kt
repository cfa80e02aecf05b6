/*
 * Holds one published key package and its publication event; equals compares the two byte arrays
 * by content rather than by identity.
 */
package tools.relay.newlay.cordn.storage

import tools.relay.newlay.core.PubKey

data class PublishedKeyPackageRecord(
    val stablePubkey: PubKey,
    val keyPackageBytes: ByteArray,
    val keyPackageRef: String,
    val isLastResort: Boolean,
    val publishedAt: Long,
    val publicationEventJson: ByteArray,
    val sequence: Long = 0,
) {
    // sequence is not part of equality
    override fun equals(other: Any?): Boolean = other is PublishedKeyPackageRecord &&
        stablePubkey == other.stablePubkey &&
        keyPackageBytes.contentEquals(other.keyPackageBytes) &&
        keyPackageRef == other.keyPackageRef &&
        isLastResort == other.isLastResort &&
        publishedAt == other.publishedAt &&
        publicationEventJson.contentEquals(other.publicationEventJson)

    /**
     * Hashing only keyPackageRef keeps equal records on equal hashes, since equals also requires
     * matching refs.
     */
    override fun hashCode(): Int = keyPackageRef.hashCode()
}
