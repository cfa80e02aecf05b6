package tools.relay.newlay.store

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.lmdb.ReadTxn

// Estimates every filter of the vector in one read transaction, against the given plan entries.
internal class EstimateAllRead(
    private val filters: List<Filter>,
    private val query: PlannedEventQuery,
    private val entries: List<QueryPlans.Entry>,
) : (ReadTxn) -> Any? {
    /**
     * One estimate per filter, in filter order, so the result list matches the filter list by
     * index.
     */
    override fun invoke(txn: ReadTxn): Any? =
        filters.map { f -> query.estimateIn(txn, f, entries) }
}
