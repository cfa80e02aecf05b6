package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey

/** A DM channel record, stored in `dm_channel` (keyed by channel id), indexed by `dm_hash`. */
internal data class DmChannelRecord(
  val participantHash: ByteArray,
  val createdBy: PubKey,
  val createdAt: Long,
) {
  // Arrays compare by content; the hash only covers the participant hash.
  override fun equals(other: Any?): Boolean =
    other is DmChannelRecord && participantHash.contentEquals(other.participantHash) &&
      createdBy == other.createdBy && createdAt == other.createdAt

  /**
   * Only participantHash is hashed; records equal by equals share it, so hashing stays consistent.
   */
  override fun hashCode(): Int = participantHash.contentHashCode()
}
