package tools.relay.newlay.client

/**
 * Seam for negentropy (NIP-77 negotiation) over a relay connection — exchange hex
 * `NEG-MSG` payloads for one subscription id.
 */
interface NegSession {
    /** Send a hex `NEG-MSG` request. */
    suspend fun send(hex: String)

    /** Await the next [NegInbound] — a relay `NEG-MSG` payload, or an in-band termination. */
    suspend fun receive(): NegInbound

    /** Close the subscription id. */
    suspend fun close()
}
