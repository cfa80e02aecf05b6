package tools.relay.newlay.cordn.runtime

/**
 * Answers a client ping by writing a pong with [text] on the session's writer.
 */
internal suspend fun routeInboundPong(session: StreamManager.Session, text: String) {
    // The pong carries the given text as is.
    session.writer.pong(text)
}
