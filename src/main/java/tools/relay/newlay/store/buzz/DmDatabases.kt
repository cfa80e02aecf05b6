package tools.relay.newlay.store.buzz

import tools.relay.newlay.store.Store
import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/** The DM database handles, opened over a [StoreEnv]. */
internal class DmDatabases(env: StoreEnv) {
  /** `dm_hash`: participant_hash(32) -> channel_id utf8. */
  val dmHash: StoreDb = env.openDb("dm_hash", dupSort = false)
  /** `dm_channel`: channel_id utf8 -> participant_hash(32) ++ created_by(32) ++ created_at u64. */
  val dmChannel: StoreDb = env.openDb("dm_channel", dupSort = false)
  /** `dm_hidden`: viewer(32) ++ channel_id utf8 -> hidden_at u64. */
  val dmHidden: StoreDb = env.openDb("dm_hidden", dupSort = false)

  /** Drop a deleted group's DM records: its `dm_channel` row, the `dm_hash` entry naming it and
   *  every viewer's `dm_hidden` entry for it. A group that is no DM channel changes nothing. */
  suspend fun deleteGroup(store: Store, groupId: String) {
    store.execute { txn ->
      val rec = DmStore.readDmChannel(txn, this, groupId) ?: return@execute
      txn.delete(dmChannel, groupId.encodeToByteArray())
      if (DmStore.lookupByHash(txn, this, rec.participantHash) == groupId) txn.delete(dmHash, rec.participantHash)
      val hidden = ArrayList<ByteArray>()
      txn.forEachFrom(dmHidden) { k, _ -> if (k.size >= 32 && DmHiddenKeys.channelIdOf(k) == groupId) hidden.add(k); true }
      for (k in hidden) txn.delete(dmHidden, k)
    }
  }
}
