package tools.relay.newlay.cordn.storage

/** Thrown when a key package reference is already in use. */
class KeyPackageRefInUseException : Exception("Key package ref already in use")
