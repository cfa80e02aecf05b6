/*
 * Keeps the addressable-event index in step with stored events: onStore adds and onRemove deletes
 * a posting of createdAt and id under a key built from pubkey, kind and dTag; other kinds are
 * skipped.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Kinds
import tools.relay.newlay.store.lmdb.WriteTxn

internal class ParamIndexMaintainer(
    private val dbs: Databases,
) : IndexMaintainer {

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        if (!Kinds.isAddressable(event.kind)) return
        val key = IndexKeys.param(event.pubkey, event.kind, event.dTag)
        txn.putDup(dbs.idxParam, key, Posting.encode(event.createdAt, event.id))
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        if (!Kinds.isAddressable(event.kind)) return
        // Builds the same key and posting as onStore, so the removal targets the entry that call
        // wrote.
        val key = IndexKeys.param(event.pubkey, event.kind, event.dTag)
        txn.deleteDup(dbs.idxParam, key, Posting.encode(event.createdAt, event.id))
    }
}
