package tools.relay.newlay.store.blob

/** `Content-Type` recorded for blobs without a declared one. */
const val DEFAULT_BLOB_MIME = "application/octet-stream"
