/*
 * Walks stored events in time-index order, handing each id and its JSON to the block.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.EventId
import tools.relay.newlay.store.lmdb.ReadTxn

fun forEachStoredEventJson(
    txn: ReadTxn,
    dbs: Databases,
    block: (EventId, String) -> Boolean,
) {
    txn.forEachFrom(dbs.idxTime) { key, _ ->
        val id = Posting.id(key)
        // A posting with no stored record returns true to move on; otherwise the block's own
        // Boolean decides whether the walk continues.
        val record = txn.get(dbs.events, id.bytes) ?: return@forEachFrom true
        block(id, EventRecord.json(record))
    }
}
