package tools.relay.newlay.client

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter

/**
 * Client-side access the engine reconciles against. PRIVACY INVARIANT:
 * implementations may return/accept only stable event ids, `(created_at,
 * event_id)` pairs and Nostr filters here — never positions or row ids.
 */
interface SyncLocal {
    /** Postings of a whole filter (paging internal). */
    fun postings(filter: Filter): List<Pair<Long, EventId>>

    fun getEvent(id: EventId): Event?

    suspend fun ingest(event: Event): IngestResult
}
