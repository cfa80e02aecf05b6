package tools.relay.newlay.cordn.runtime

/**
 * A write to the stream failed. Carries the [reason].
 */
class StreamWriteException(val reason: String) : Exception(reason)
