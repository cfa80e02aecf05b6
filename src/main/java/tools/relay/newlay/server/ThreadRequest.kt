package tools.relay.newlay.server

/**
 * A decoded thread-traversal request: the root event id as a raw hex string,
 * a depth limit, a result limit and an optional paging cursor.
 */
internal class ThreadRequest(
    val rootIdHex: String,
    val depthLimit: Int,
    val limit: Int,
    val cursorSecs: Long?,
    val cursorIdHex: String?,
)
