/*
 * Holds one queued welcome for a target key, tied to a key package reference and an optional join
 * cursor; equals compares welcomeBytes by content.
 */
package tools.relay.newlay.cordn.storage

import tools.relay.newlay.core.PubKey

data class WelcomeQueueRecord(
    val targetStablePubkey: PubKey,
    val keyPackageReference: String,
    val welcomeBytes: ByteArray,
    val createdAt: Long,
    val joinAfterCursor: Long? = null,
    val sequence: Long = 0,
) {
    // sequence is not part of equality
    override fun equals(other: Any?): Boolean = other is WelcomeQueueRecord &&
        targetStablePubkey == other.targetStablePubkey &&
        keyPackageReference == other.keyPackageReference &&
        welcomeBytes.contentEquals(other.welcomeBytes) &&
        createdAt == other.createdAt &&
        joinAfterCursor == other.joinAfterCursor

    /**
     * Hashing only keyPackageReference stays consistent with equals, which also requires matching
     * references.
     */
    override fun hashCode(): Int = keyPackageReference.hashCode()
}
