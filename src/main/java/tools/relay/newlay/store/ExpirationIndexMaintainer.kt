/*
 * Adds and removes idx_expire entries as events are stored and removed, keying each entry by
 * expiration seconds and then event id.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

/** Maintains `idx_expire`, keyed by the record's optional `expires` field. */
internal class ExpirationIndexMaintainer(private val dbs: Databases) : IndexMaintainer {
    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        EventRecord.expiration(record)?.let {
            txn.put(dbs.idxExpire, idxExpireKey(it, event.id), EMPTY_VALUE)
        }
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        // Expiry comes from the record's flag and field, so removal rebuilds the same key onStore
        // wrote. Records without the flag have no entry.
        EventRecord.expiration(record)?.let {
            txn.delete(dbs.idxExpire, idxExpireKey(it, event.id))
        }
    }
}
