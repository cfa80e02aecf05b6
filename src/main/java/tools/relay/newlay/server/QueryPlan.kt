package tools.relay.newlay.server

/**
 * One REQ's filters, classified into window, feed, thread and generic
 * query groups.
 */
internal class QueryPlan(
    val windows: List<WindowRequest>,
    val feeds: List<FeedRequest>,
    val threads: List<ThreadRequest>,
    val generic: List<GenericRequest>,
    /** Page offset requested by the filters, if any. */
    val pageOffset: Int?,
)
