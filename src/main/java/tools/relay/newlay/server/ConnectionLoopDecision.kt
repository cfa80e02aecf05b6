package tools.relay.newlay.server

/**
 * Runs [block] to produce the decision.
 */
internal suspend fun <T> ConnectionLoop.decision(block: () -> T): T =
    block()
