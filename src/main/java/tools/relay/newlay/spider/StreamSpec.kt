package tools.relay.newlay.spider

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey

/**
 * A declarative stream. The [streamId] is derived deterministically from the filter's
 * logical shape, so two specs with the same shape on the same relay collapse to one stream.
 *
 * Two shapes:
 *  - author chunk: `{kinds, authors, since: per-stream high-water}`
 *  - notification: `{#p:[owner-hex], since: per-stream high-water}`
 */
class StreamSpec private constructor(
    val relayUrl: String,
    /** Author chunk members, sorted ascending. Mutually exclusive with [notifyOwnerHex]. */
    val authors: List<PubKey>?,
    val kinds: List<Int>?,
    /** When non-null, this spec is a notification stream (`#p` filter for this pubkey). */
    val notifyOwnerHex: String?,
) {
    /**
     * Notification shapes hash only the owner hex, so kinds and authors never affect their id.
     * Author hex strings are joined with no separator, which is unambiguous only if every hex has
     * the same length.
     */
    val streamId: Long = run {
        val shape = buildString {
            if (notifyOwnerHex != null) {
                append("notify:").append(notifyOwnerHex)
            } else {
                append("authors:")
                authors?.forEach { append(it.hex) }
                append("|kinds:")
                // Each kind gets a trailing comma, so [1, 23] gives "1,23," and [12, 3] gives
                // "12,3,", and the two hash differently. Null kinds and empty kinds give the same
                // shape.
                kinds?.forEach { append(it).append(',') }
            }
        }
        fnv64(shape)
    }

    /**
     * Keyed by relay plus id, so identical shapes on different relays stay separate streams.
     */
    val key: StreamKey
        get() = StreamKey(relayUrl, streamId)

    /** Build the concrete relay filter for this stream, anchored at the per-stream [since]. */
    fun filter(since: Long?): Filter = when {
        // The notify branch comes first, so a notification filter never carries authors or kinds.
        notifyOwnerHex != null -> Filter(
            tags = mapOf('p' to listOf(notifyOwnerHex)),
            since = since,
        )
        else -> Filter(authors = authors, kinds = kinds, since = since)
    }

    override fun toString(): String =
        if (notifyOwnerHex != null) "StreamSpec(notify@$relayUrl)"
        else "StreamSpec(${authors?.size} authors@$relayUrl)"

    companion object {
        fun authorChunk(relayUrl: String, authors: List<PubKey>, kinds: List<Int>?): StreamSpec {
            // An empty author list would give a filter with no author restriction.
            require(authors.isNotEmpty()) { "author chunk must not be empty" }
            // Sorted so the same chunk always hashes the same regardless of input order.
            return StreamSpec(relayUrl, authors.sortedBy { it.hex }, kinds, null)
        }

        fun notification(relayUrl: String, owner: PubKey): StreamSpec =
            StreamSpec(relayUrl, null, null, owner.hex)
    }
}
