/*
 * Adds and removes search-term postings as events are stored or removed, writing one posting per
 * token under the token's UTF-8 bytes.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.search.SearchContent
import tools.relay.newlay.store.lmdb.WriteTxn

/** Maintains the search-term index from persisted event records. */
internal class SearchIndexMaintainer(
    private val dbs: Databases,
) : IndexMaintainer {

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        // The check reads the persisted record, so onStore and onRemove make the same decision for
        // the same record.
        if (!EventRecord.isSearchIndexed(record)) return
        val posting = Posting.encode(event.createdAt, event.id)
        for (token in SearchContent.tokens(event.kind, event.content)) {
            txn.putDup(dbs.searchTerm, searchTermKey(token), posting)
        }
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        if (!EventRecord.isSearchIndexed(record)) return
        // Rebuilds the same posting and token set as onStore, so each deleteDup matches an entry
        // written there, provided SearchContent.tokens returns the same tokens for the same kind
        // and content.
        val posting = Posting.encode(event.createdAt, event.id)
        for (token in SearchContent.tokens(event.kind, event.content)) {
            txn.deleteDup(dbs.searchTerm, searchTermKey(token), posting)
        }
    }
}
