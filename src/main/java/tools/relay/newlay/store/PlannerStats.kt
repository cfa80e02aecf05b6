package tools.relay.newlay.store

/**
 * Snapshot of the store planner's counters.
 *
 * - [planRuns] is the number of plan runs.
 * - [readTxns] is the number of read transactions.
 */
class PlannerStats internal constructor(val planRuns: Long, val readTxns: Long)
