package tools.relay.newlay.store

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.hll.Hll
import tools.relay.newlay.store.lmdb.ReadTxn

// A single filter with an HLL-eligible first tag value is counted together with its HLL registers at that
// value's offset. Any other single filter, or a multi-filter union, gets an exact count with no register block.
internal class CountWithHllRead(
    private val filters: List<Filter>,
    private val query: PlannedEventQuery,
    private val plans: QueryPlans,
) : (ReadTxn) -> Any? {
    override fun invoke(txn: ReadTxn): Any? {
        val single = filters.singleOrNull()
        // Null unless the vector holds exactly one filter, so a union never reaches the HLL
        // branch.
        val teKey = single?.let { Hll.eligibleFirstTagValue(it) }
        // Both checks are needed: a single filter without an eligible first tag value falls
        // through to an exact count.
        return if (single != null && teKey != null) {
            query.countOneWithHll(txn, single, Hll.offsetFor(teKey), plans)
        } else if (single != null) {
            CountResult(query.countOne(txn, single, plans), false, null)
        } else {
            // Same distinct-posting union as CountRead; no register block is returned for it.
            val ids = HashSet<ByteString>()
            for (f in filters) query.collectPostings(txn, f, ids, plans)
            CountResult(ids.size.toLong(), false, null)
        }
    }
}
