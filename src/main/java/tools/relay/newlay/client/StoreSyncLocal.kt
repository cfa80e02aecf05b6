package tools.relay.newlay.client

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.PostingsQuery
import tools.relay.newlay.store.PostingsResult
import tools.relay.newlay.store.Store

/**
 * The default SyncLocal: reconciles directly against a store. Uses the
 * store's postings query when [query] supports it; otherwise postings are
 * derived from a plain event query.
 */
class StoreSyncLocal(
    private val query: EventQuery,
    private val bridge: IngestBridge,
    /**
     * Hard cap on a local sync set rather than a page size. A postings set
     * that exceeds it surfaces as an error, not a silent truncation.
     */
    private val maxItems: Int = 1_000_000,
) : SyncLocal {

    constructor(store: Store, query: EventQuery) : this(query, IngestBridge(store))

    override fun postings(filter: Filter): List<Pair<Long, EventId>> {
        if (query is PostingsQuery) {
            return when (val result = query.postings(filter, maxItems)) {
                is PostingsResult.Ok -> decodeSyncRecords(result.records)
                is PostingsResult.TooBig -> error(
                    "local sync set for $filter exceeds $maxItems records; window the filter with since/until",
                )
            }
        }
        return query
            .query(listOf(filter.withWindow(until = filter.until, limit = null)), maxItems, maxItems)
            .map { event -> event.createdAt to event.id }
    }

    override fun getEvent(id: EventId): Event? = query.getById(id)

    override suspend fun ingest(event: Event): IngestResult = bridge.ingest(event)

    private companion object {
        /** Size of one postings record: an 8-byte big-endian number followed
         *  by a 32-byte id. */
        const val SYNC_RECORD_SIZE = 40

        fun decodeSyncRecords(records: ByteArray): List<Pair<Long, EventId>> {
            val count = records.size / SYNC_RECORD_SIZE
            val out = ArrayList<Pair<Long, EventId>>(count)
            for (i in 0 until count) {
                val offset = i * SYNC_RECORD_SIZE
                var createdAt = 0L
                for (b in 0 until 8) {
                    createdAt = (createdAt shl 8) or (records[offset + b].toLong() and 0xFF)
                }
                out.add(createdAt to EventId(records.copyOfRange(offset + 8, offset + SYNC_RECORD_SIZE)))
            }
            return out
        }
    }
}
