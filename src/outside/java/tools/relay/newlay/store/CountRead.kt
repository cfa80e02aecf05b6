package tools.relay.newlay.store

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.lmdb.ReadTxn

// Counts inside one read transaction. A single filter is counted by `countOne`; several filters collect
// their postings into one set, and the count is the number of distinct entries.
internal class CountRead(
    private val filters: List<Filter>,
    private val query: PlannedEventQuery,
    private val plans: QueryPlans,
) : (ReadTxn) -> Long {
    override fun invoke(txn: ReadTxn): Long =
        if (filters.size == 1) {
            query.countOne(txn, filters[0], plans)
        } else {
            // A set, so an entry matched by several filters is counted once; summing the
            // per-filter counts would count it twice.
            val ids = HashSet<ByteString>()
            for (f in filters) query.collectPostings(txn, f, ids, plans)
            ids.size.toLong()
        }
}
