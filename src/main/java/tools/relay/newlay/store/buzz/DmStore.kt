package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.sha256
import tools.relay.newlay.store.group.GroupDatabases
import tools.relay.newlay.store.group.GroupMetaRecord
import tools.relay.newlay.store.group.GroupStore
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.WriteTxn
import tools.relay.newlay.store.putU64

/** The DM subkit: creates a DM/group-DM channel (a group with a fixed member set + a participant_hash
 *  dedup index), resolves a participant hash to its channel (`lookupByHash`), and manages the local
 *  per-viewer hide/unhide of DM conversations. The group + member writes go through [GroupStore]; the
 *  DM-specific records (`dm_channel`/`dm_hash`/`dm_hidden`) through [DmDatabases]. */
internal object DmStore {
  /** Group flags written for every DM channel. */
  const val DM_GROUP_FLAGS = 15

  /** SHA-256 over the sorted-deduplicated participant pubkeys' 32-byte concatenation - the order/dup-
   *  invariant `dm_hash` lookup key. Two DMs with the same member set resolve to one channel. */
  fun participantHash(pubkeys: Collection<PubKey>): ByteArray {
    // Sorting and deduplicating makes the hash independent of order and repeats, e.g. [B, A, A]
    // hashes like [A, B].
    val sorted = pubkeys.distinct().sorted()
    val buf = ByteArray(32 * sorted.size)
    for ((i, pk) in sorted.withIndex()) pk.bytes.copyInto(buf, 32 * i)
    return sha256(buf)
  }

  /** "DM" for a 2-party conversation, "Group DM (N)" otherwise, where N is the participant count. */
  fun channelName(participantCount: Int): String =
    if (participantCount == 2) "DM" else "Group DM ($participantCount)"

  /** Create a DM/group-DM channel: write the group meta and a member entry for every participant at
   *  `nowSecs`, then write the `dm_channel` record + the `dm_hash` index. */
  fun createDmChannel(
    txn: WriteTxn, groups: GroupDatabases, dms: DmDatabases, channelId: String,
    participants: List<PubKey>, createdBy: PubKey, nowSecs: Long,
  ) {
    // Hash is taken from the raw list, and the name below counts distinct participants, as the
    // hash does.
    val hash = participantHash(participants)
    GroupStore.putMeta(txn, groups, channelId, GroupMetaRecord(
      flags = DM_GROUP_FLAGS, name = channelName(participants.distinct().size), about = "", picture = "",
      createdAt = nowSecs, supportedKinds = null, supportedRoles = emptyList(),
    ))
    // All members get the same join time and no roles.
    for (pk in participants) GroupStore.putMember(txn, groups, channelId, pk, emptyList(), nowSecs)
    txn.put(dms.dmChannel, channelId.encodeToByteArray(),
      DmChannelCodec.encode(DmChannelRecord(hash, createdBy, nowSecs)))
    // Written last, after the channel and its members, so the dedup index maps the hash to this
    // channel id; an existing entry for the hash is replaced.
    txn.put(dms.dmHash, hash, channelId.encodeToByteArray())
  }

  /** Find the existing DM channel for a participant hash (see [participantHash]). */
  fun lookupByHash(txn: ReadTxn, dms: DmDatabases, participantHash: ByteArray): String? =
    txn.get(dms.dmHash, participantHash)?.decodeToString()

  /** Read a DM-channel record by id (the `dm_channel` table). */
  fun readDmChannel(txn: ReadTxn, dms: DmDatabases, channelId: String): DmChannelRecord? =
    txn.get(dms.dmChannel, channelId.encodeToByteArray())?.let { DmChannelCodec.decode(it) }

  /** Hide a DM conversation for this viewer. */
  fun hide(txn: WriteTxn, dms: DmDatabases, viewer: PubKey, channelId: String, hiddenAt: Long) {
    // Value is hidden_at as u64; only key presence matters to isHidden.
    val v = ByteArray(8).also { putU64(it, 0, hiddenAt.toULong()) }
    txn.put(dms.dmHidden, DmHiddenKeys.key(viewer, channelId), v)
  }

  /** Restore a hidden DM conversation for this viewer. */
  fun unhide(txn: WriteTxn, dms: DmDatabases, viewer: PubKey, channelId: String) {
    // Deleting a key that is not hidden leaves dm_hidden as it was.
    txn.delete(dms.dmHidden, DmHiddenKeys.key(viewer, channelId))
  }

  /** Whether this conversation is hidden for this viewer. */
  fun isHidden(txn: ReadTxn, dms: DmDatabases, viewer: PubKey, channelId: String): Boolean =
    txn.get(dms.dmHidden, DmHiddenKeys.key(viewer, channelId)) != null

  /** The hidden conversation ids for this viewer. */
  fun listHidden(txn: ReadTxn, dms: DmDatabases, viewer: PubKey): List<String> {
    val prefix = viewer.bytes
    val ids = ArrayList<String>()
    // Starts at the viewer prefix and stops at the first key whose first 32 bytes differ, so only
    // this viewer's entries are read.
    txn.forEachFrom(dms.dmHidden, prefix) { k, _ ->
      if (k.size < 32 || !k.take(32).indices.all { k[it] == prefix[it] }) return@forEachFrom false
      ids.add(DmHiddenKeys.channelIdOf(k))
      true
    }
    return ids
  }
}
