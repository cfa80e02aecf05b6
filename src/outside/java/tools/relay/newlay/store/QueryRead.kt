package tools.relay.newlay.store

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.lmdb.ReadTxn

// Runs the filters in one read transaction, each with its limit clamped to `defaultLimit`/`maxLimit`.
// A single filter returns its hits' events directly; several filters are merged, sorted by posting and
// deduplicated by equal postings.
internal class QueryRead(
    private val filters: List<Filter>,
    private val query: PlannedEventQuery,
    private val defaultLimit: Int,
    private val maxLimit: Int,
    private val plans: QueryPlans,
) : (ReadTxn) -> Any? {
    override fun invoke(txn: ReadTxn): Any? {
        if (filters.size == 1) {
            val limit = query.clampLimit(filters[0], defaultLimit, maxLimit)
            // A single filter skips sorting and dedup, so hits keep runFilter's order.
            return query.runFilter(txn, filters[0], limit, plans).map { it.event }
        }

        val merged = ArrayList<PlannedEventQuery.Hit>()
        for (filter in filters) {
            // Each filter is limited on its own, so the merged list can exceed any one limit.
            val limit = query.clampLimit(filter, defaultLimit, maxLimit)
            merged.addAll(query.runFilter(txn, filter, limit, plans))
        }
        // The sort puts equal postings next to each other, so the dedup below compares only
        // neighbours. The output follows posting byte order.
        merged.sortWith(Comparator { a, b -> compareUnsignedBytes(a.posting, b.posting) })
        val out = ArrayList<NostrEvent>(merged.size)
        var lastId: ByteArray? = null
        for (hit in merged) {
            // An event hit by several filters is kept once.
            if (lastId != null && hit.posting.contentEquals(lastId)) continue
            lastId = hit.posting
            out.add(hit.event)
        }
        return out
    }
}
