package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.CountResult
import tools.relay.newlay.store.CountingQuery
import tools.relay.newlay.store.QueryPlans

/**
 * `COUNT` result. With unrestricted [visibility] the store counts directly (a [CountingQuery]
 * adds its HLL estimate); otherwise the matching events are fetched and only those the viewer
 * can see are counted.
 */
internal suspend fun ConnectionLoop.handleCountResult(visibility: EventVisibility, effective: List<Filter>, plans: QueryPlans?): CountResult {
    return if (visibility == EventVisibility.ALL) {
        // Stores without HLL support give a plain count, with false and null in the other fields.
        when (val q = query) { is CountingQuery -> q.countWithHll(effective, plans); else -> CountResult(q.count(effective, plans), false, null) }
    } else {
        // This count is bounded by the fetch limits, so restricted viewers can get a smaller
        // number than the unrestricted path.
        val n = query.query(effective, 500, 5000, plans).count { visibility.canSee(it) }
        CountResult(n.toLong(), false, null)
    }
}
