package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter

/**
 * Read side of the store. Plan-taking overloads fall back to their plan-free forms, so
 * implementations need only count, getById, query and estimate.
 */
interface EventQuery {
    /** Estimates every filter; the default carries no query plans. */
    fun estimateAll(filters: List<Filter>): PlannedEstimate =
        PlannedEstimate(filters.map(::estimate), plans = null)

    /** Runs many filters; the default ignores [plans]. */
    fun query(
        filters: List<Filter>,
        defaultLimit: Int,
        maxLimit: Int,
        plans: QueryPlans?,
    ): List<Event> = query(filters, defaultLimit, maxLimit)

    /** Counts events matching any filter. */
    fun count(filters: List<Filter>): Long

    /** Counts events matching [filters]; the default ignores [plans]. */
    fun count(filters: List<Filter>, plans: QueryPlans?): Long = count(filters)

    fun getById(id: EventId): Event?

    fun query(filters: List<Filter>, defaultLimit: Int = 500, maxLimit: Int = 5000): List<Event>

    fun estimate(filter: Filter): QueryCostEstimate
}
