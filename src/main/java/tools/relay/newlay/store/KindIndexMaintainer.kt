/*
 * Keeps the kind index in step with stored events: storing adds a posting built from createdAt and
 * id under the kind key, and removal deletes that same posting.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

/** Indexes by kind: key = `u16(kind)`, value = posting. */
class KindIndexMaintainer(private val dbs: Databases) : IndexMaintainer {
  override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
    txn.putDup(dbs.idxKind, IndexKeys.kind(event.kind), Posting.encode(event.createdAt, event.id))
  }

  override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
    // The posting must be rebuilt from the same fields used in onStore, or the stored entry would
    // not match and stay behind.
    txn.deleteDup(dbs.idxKind, IndexKeys.kind(event.kind), Posting.encode(event.createdAt, event.id))
  }
}
