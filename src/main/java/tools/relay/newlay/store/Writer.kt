package tools.relay.newlay.store

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.store.lmdb.StoreException
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Delete an event and *all* its secondary-index entries. Reparses the stored blob to recompute each
 * maintainer's keys, so a deletion is index-clean for every registered maintainer. A blob that no
 * longer re-parses is a data-corruption signal (throws). No-op if the event isn't stored.
 * Idempotent — a second delete is a no-op (the blob is gone).
 */
internal fun removeStoredEventFully(
    txn: tools.relay.newlay.store.lmdb.WriteTxn,
    dbs: Databases,
    maintainers: List<IndexMaintainer>,
    id: EventId,
): Boolean {
    val blob = txn.get(dbs.events, id.bytes) ?: return false
    // Failing here rather than skipping matters because without the parsed event no maintainer can
    // recompute its keys, and its index entries would be left pointing at a deleted event.
    val event = (EventCodec.parseStored(EventRecord.json(blob)) as? ParseResult.Ok)?.event
        ?: throw StoreException.General("stored event ${id.hex} failed to re-parse during removal")
    // Index entries are removed before the blob, while the event is still stored.
    for (maintainer in maintainers) maintainer.onRemove(txn, event, blob)
    txn.delete(dbs.events, id.bytes)
    return true
}
