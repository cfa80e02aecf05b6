package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Owns the `idx_time` sub-index: one key per event, the posting encoded from its
 * `created_at` and id, with an empty value.
 */
class TimeIndexMaintainer(private val dbs: Databases) : IndexMaintainer {

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        val posting = Posting.encode(event.createdAt, event.id)
        // The posting alone is the key; the value carries nothing.
        txn.put(dbs.idxTime, posting, EMPTY_VALUE)
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        val posting = Posting.encode(event.createdAt, event.id)
        // Deleting by posting removes the single key onStore wrote for this event.
        txn.delete(dbs.idxTime, posting)
    }
}
