package tools.relay.newlay.server

/** A feed request: the requested types, a limit and an optional `since` bound. */
internal class FeedRequest(val types: List<String>, val limit: Int, val since: Long?)
