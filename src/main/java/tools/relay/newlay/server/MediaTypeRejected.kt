package tools.relay.newlay.server

/**
 * Thrown by the body streamer when the first sniffed bytes are not an allowed media type.
 * Carries no message; its type alone marks the rejection.
 */
internal class MediaTypeRejected : Exception()
