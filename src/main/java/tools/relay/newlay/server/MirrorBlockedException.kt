package tools.relay.newlay.server

/**
 * Thrown by a [MirrorFetcher] when it refuses a mirror target (scheme, address, redirects).
 */
class MirrorBlockedException(message: String) : Exception(message)
