package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.blob.BlobStore

/**
 * Media settings: the blob store plus size, auth and URL options.
 */
class MediaOptions(
    val blobStore: BlobStore,
    /** Max accepted upload size in bytes. */
    val maxBytes: Long,
    /** `true` if the relay requires auth to *read* (GET) blobs, not just write. */
    val requireGetAuth: Boolean,
    /** Member predicate. */
    val isMember: (PubKey) -> Boolean,
    /** The relay's public base URL, if configured. */
    val publicBaseUrl: String? = null,
)
