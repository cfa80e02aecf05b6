package tools.relay.newlay.store

/** Counters of the writer: committed and failed batches, stored events and time spent in transactions. */
class WriterStats(
    val batchesCommitted: Long,
    val batchesFailed: Long,
    val eventsStored: Long,
    val txnNanos: Long,
)
