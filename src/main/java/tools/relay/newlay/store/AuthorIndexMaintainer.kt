/*
 * Keeps the author index in step with the event store by adding a (createdAt, id) posting under
 * the author's key on store and deleting that posting on removal.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

/** Secondary index: author -> event posting (createdAt, id), stored as duplicates. */
class AuthorIndexMaintainer(private val dbs: Databases) : IndexMaintainer {
    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        txn.putDup(dbs.idxAuthor, IndexKeys.author(event.pubkey), Posting.encode(event.createdAt, event.id))
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        // Removal rebuilds the same posting from the event, so it must match the bytes written by
        // onStore.
        txn.deleteDup(dbs.idxAuthor, IndexKeys.author(event.pubkey), Posting.encode(event.createdAt, event.id))
    }
}
