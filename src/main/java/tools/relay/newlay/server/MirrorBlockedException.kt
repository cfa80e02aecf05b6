package tools.relay.newlay.server

/**
 * Thrown by a [MirrorFetcher] when an upstream fetch fails.
 */
class MirrorBlockedException(message: String) : Exception(message)
