package tools.relay.newlay.store.buzz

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
}
