package tools.relay.newlay.client

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.crypto.Schnorr
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult

/**
 * Sync inbound bridge between the Gateway client and the local [Store].
 *
 * Every event received from a peer goes through this bridge. The bridge enforces three
 * gates, in order:
 *  1. **Id and signature** — [EventCodec.computeId] recomputation + [Schnorr.verify].
 *     Anything that fails is rejected before the store sees it.
 *  2. **Pre-store hook** — the caller-supplied [preIngest] runs against the verified event.
 *  3. **Store** — accepted events are written via [Store.storeEvent] and the write outcome
 *     is mapped to an [IngestResult] for the caller.
 */
public class IngestBridge(
    private val store: Store,
    private val preIngest: (Event) -> Boolean = { true },
) {
    public suspend fun ingest(event: Event): IngestResult {
        val expectedId =
            EventCodec.computeId(
                pubkeyHex = event.pubkey.hex,
                createdAt = event.createdAt,
                kind = event.kind,
                tags = event.tags,
                content = event.content,
            )
        // The id is recomputed from the event's fields, so an event whose content or tags were
        // changed in transit fails here before any signature work.
        if (expectedId != event.id) {
            return IngestResult.Rejected("invalid: id does not match the canonical serialization")
        }
        // This runs after the id check, so the signature is only checked for an event whose id
        // already matches its content.
        if (!Schnorr.verify(event)) {
            return IngestResult.Rejected("invalid: bad signature")
        }
        // preIngest only ever sees events that passed both id and signature checks; the default
        // accepts everything.
        if (!preIngest(event)) {
            return IngestResult.Rejected("blocked: rejected by ingest policy")
        }
        return when (val res = store.storeEvent(event)) {
            // Stored and Applied both count as newly accepted, and the caller sees no difference
            // between them.
            WriteResult.Stored, WriteResult.Applied -> IngestResult.Stored
            // Superseded is reported as Duplicate, not as a rejection, so the caller treats it
            // like an event it already has.
            WriteResult.Duplicate, WriteResult.Superseded -> IngestResult.Duplicate
            WriteResult.Deleted -> IngestResult.Rejected("blocked: event was deleted here")
            WriteResult.Expired -> IngestResult.Rejected("invalid: event expired")
            WriteResult.Ephemeral -> IngestResult.Rejected("invalid: ephemeral events are not stored")
            is WriteResult.Failed -> IngestResult.Rejected("error: ${res.cause.message ?: "write failed"}")
        }
    }
}
