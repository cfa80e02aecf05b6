package tools.relay.newlay.server

/**
 * Carries no message; its type alone marks the rejection.
 */
private class MediaTypeRejected : Exception()
