/*
 * Mirrors event writes into the (author, kind) index, adding a (createdAt, id) posting as a
 * duplicate value on store and deleting the identical posting on removal.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

/** Secondary index: (author, kind) -> event. */
class AuthorKindIndexMaintainer(private val dbs: Databases) : IndexMaintainer {
    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        txn.putDup(
            dbs.idxAuthorKind,
            IndexKeys.authorKind(event.pubkey, event.kind),
            Posting.encode(event.createdAt, event.id),
        )
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        // The key and posting must be built exactly as in onStore, or the duplicate value is not
        // matched for deletion.
        txn.deleteDup(
            dbs.idxAuthorKind,
            IndexKeys.authorKind(event.pubkey, event.kind),
            Posting.encode(event.createdAt, event.id),
        )
    }
}
