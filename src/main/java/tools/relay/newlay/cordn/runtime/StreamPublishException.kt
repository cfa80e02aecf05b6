package tools.relay.newlay.cordn.runtime

/**
 * A frame could not be published. Carries a human-readable [message].
 */
class StreamPublishException(message: String) : Exception(message)
