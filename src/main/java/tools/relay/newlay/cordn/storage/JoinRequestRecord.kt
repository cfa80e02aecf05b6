/*
 * Holds one queued join request whose equality ignores sequence, so a stored copy still equals the
 * submitted one.
 */
package tools.relay.newlay.cordn.storage

import tools.relay.newlay.core.PubKey

/** A queued join request. */
data class JoinRequestRecord(
    val groupId: String,
    val requesterStablePubkey: PubKey,
    val keyPackageRef: String,
    val createdAt: Long,
    val sequence: Long = 0L,
) {
    // The sequence is not part of equality or the hash.
    override fun equals(other: Any?): Boolean =
        other is JoinRequestRecord &&
            groupId == other.groupId &&
            requesterStablePubkey == other.requesterStablePubkey &&
            keyPackageRef == other.keyPackageRef &&
            createdAt == other.createdAt

    /**
     * Mixes the four compared fields with multiplier 31, which keeps hashCode consistent with
     * equals.
     */
    override fun hashCode(): Int =
        ((groupId.hashCode() * 31 + requesterStablePubkey.hashCode()) * 31 + keyPackageRef.hashCode()) * 31 +
            createdAt.hashCode()
}
