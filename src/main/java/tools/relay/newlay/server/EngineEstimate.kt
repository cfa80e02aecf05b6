/*
 * Adapts the planned query's cost estimator into a filter-to-estimate function, passing a null
 * estimate through unchanged.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.PlannedEventQuery
import tools.relay.newlay.store.QueryCostEstimate

/** Planner cost estimate for a filter. */
internal fun engineEstimate(query: PlannedEventQuery): (Filter) -> QueryCostEstimate? {
    // Nothing is cached; each call runs query.estimate anew.
    return { filter -> query.estimate(filter) }
}
