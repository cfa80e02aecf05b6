package tools.relay.newlay.store

import tools.relay.newlay.core.Filter

/**
 * Reads the postings of one filter, capped at `maxItems`.
 *
 * The overload taking [QueryPlans] ignores the plans by default.
 */
interface PostingsQuery {

    /** Scans one filter's postings, capped at [maxItems]. */
    fun postings(filter: Filter, maxItems: Int): PostingsResult

    /**
     * This overload drops the plans, so an implementation that uses plans must override it.
     */
    fun postings(filter: Filter, maxItems: Int, plans: QueryPlans?): PostingsResult = postings(filter, maxItems)
}
