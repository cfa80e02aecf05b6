package tools.relay.newlay.core.codec

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey

/**
 * Builds a signed event. No private key is held here; [signer] produces the
 * signature over the canonical event id.
 */
object EventBuilder {
    /**
     * Build a validly-signed event.
     *
     * @param pubkey public key of the signer
     * @param createdAt UNIX seconds
     * @param kind NIP-01 event kind
     * @param tags NIP-01 tags
     * @param content event content
     * @param signer returns the signature over the canonical event id bytes
     */
    fun build(
        pubkey: PubKey,
        createdAt: Long,
        kind: Int,
        tags: List<List<String>>,
        content: String,
        signer: (ByteArray) -> ByteArray,
    ): Event {
        // The id covers pubkey, created_at, kind, tags and content but not sig, so it must be
        // computed before signing; the signer receives the 32 digest bytes, not the JSON.
        val id = EventCodec.computeId(pubkey.hex, createdAt, kind, tags, content)
        val sig = signer(id.bytes)
        // rawJson is null here so serializeForClient builds fresh JSON instead of returning a
        // preserved string; a non-null value would be echoed back unchanged.
        val unsigned = Event(
            id = id,
            pubkey = pubkey,
            createdAt = createdAt,
            kind = kind,
            tags = tags,
            content = content,
            sig = sig,
            rawJson = null,
        )
        // A second Event is needed because rawJson is a constructor value computed from the first
        // one.
        return Event(
            id = id,
            pubkey = pubkey,
            createdAt = createdAt,
            kind = kind,
            tags = tags,
            content = content,
            sig = sig,
            // Fill rawJson from the client serializer's output for the same event.
            rawJson = EventCodec.serializeForClient(unsigned),
        )
    }
}
