package tools.relay.newlay.store.blob

/**
 * Thrown when a blob exceeds the maximum allowed size of [maxBytes].
 */
class BlobTooLargeException(val maxBytes: Long) :
    RuntimeException("blob exceeds the maximum allowed size of $maxBytes bytes")
