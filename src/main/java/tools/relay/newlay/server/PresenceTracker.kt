package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * In-memory ephemeral presence, keyed by pubkey. The latest kind-20001 status of each member is kept
 * until a newer one replaces or clears it; an entry older than the stale horizon answers as absent
 * and is pruned on read.
 */
class PresenceTracker(private val wallclockMillis: () -> Long) {
    /**
     * lastSeenMillis is the relay's wall clock at observe time, not the event's created_at.
     */
    data class Presence(val status: String, val lastSeenMillis: Long)

    private val mutex = Mutex()
    /**
     * Only read or written while holding mutex.
     */
    private val byPubkey = HashMap<PubKey, Presence>()

    /** Fold an observed kind 20001. An empty or "offline" status clears the member's entry; any other
     *  status is recorded with the current wall-clock time. */
    suspend fun observe(event: Event) {
        if (event.kind != 20001) return
        /**
         * Normalised so " Offline " and "offline" both clear the entry.
         */
        val status = event.content.trim().lowercase()
        mutex.withLock {
            if (status.isEmpty() || status == OFFLINE) byPubkey.remove(event.pubkey)
            else byPubkey[event.pubkey] = Presence(status, wallclockMillis())
        }
    }

    /**
     * Current presence for [pubkey], or null when none is recorded or it is older than
     * [staleAfterMillis]; a stale entry is dropped.
     */
    suspend fun presence(pubkey: PubKey, staleAfterMillis: Long = DEFAULT_STALE_MILLIS): Presence? = mutex.withLock {
        val p = byPubkey[pubkey] ?: return@withLock null
        // Strictly greater: an entry exactly staleAfterMillis old still counts as present.
        if (wallclockMillis() - p.lastSeenMillis > staleAfterMillis) {
            byPubkey.remove(pubkey)
            return@withLock null
        }
        p
    }

    /** Prunes stale entries and returns a copy of all remaining presence. */
    suspend fun snapshot(staleAfterMillis: Long = DEFAULT_STALE_MILLIS): Map<PubKey, Presence> = mutex.withLock {
        val now = wallclockMillis()
        // Mutates the map, so a snapshot also prunes for later presence() calls.
        byPubkey.entries.removeAll { now - it.value.lastSeenMillis > staleAfterMillis }
        byPubkey.toMap()
    }

    companion object {
        const val OFFLINE = "offline"
        /** Default stale horizon: 5 minutes. */
        const val DEFAULT_STALE_MILLIS = 5 * 60 * 1000L
    }
}
