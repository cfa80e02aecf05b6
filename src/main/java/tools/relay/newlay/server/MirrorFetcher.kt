package tools.relay.newlay.server

/**
 * Fetches a mirrored media body.
 *
 * Kept as an interface so the fetching implementation can be supplied by the caller.
 */
interface MirrorFetcher {
    class Fetched(
        val contentType: String?,
        val contentLength: Long?,
        val body: Body,
    )

    /**
     * Being AutoCloseable, a body must be closed by whoever receives the Fetched that holds it.
     */
    interface Body : AutoCloseable {
        suspend fun read(buffer: ByteArray): Int
    }

    /**
     * Fetches [url], returning its media body, or null when the upstream answers without one
     * (a status outside 2xx).
     *
     * Throws [MirrorBlockedException] when the target is refused.
     */
    @Throws(MirrorBlockedException::class)
    suspend fun fetch(url: String): Fetched?
}
