package tools.relay.newlay.store

import tools.relay.newlay.core.Filter

/** Counting companion to [EventQuery]. */
interface CountingQuery {
    /** Counts events matching [filters]. */
    fun countWithHll(
        filters: List<Filter>,
    ): CountResult

    /** Counts events matching [filters]; the default ignores [plans]. */
    fun countWithHll(
        filters: List<Filter>,
        plans: QueryPlans?,
    ): CountResult = countWithHll(filters)
}
