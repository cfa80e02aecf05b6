package tools.relay.newlay.server

/** A parsed window request: a channel, the kind filter, a page size, and the
 * optional cursor + aux/summary opt-ins. */
internal class WindowRequest(
    val channel: String,
    val kinds: List<Int>?,
    val limit: Int,
    val cursor: WindowCursor?,
    val includeAux: Boolean,
    val includeSummaries: Boolean,
)
