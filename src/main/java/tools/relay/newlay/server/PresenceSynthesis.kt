package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.crypto.RelayIdentity

/**
 * Presence is ephemeral: the relay never stores a kind 20001, but it answers a REQ by synthesizing
 * a 20001 from [PresenceTracker] and signing it with the relay key. A presence REQ that names a
 * specific set of subjects (explicit `authors`, or a `#p` tag) is answered with the synthesized
 * presence of those subjects.
 */
object PresenceSynthesis {
    /**
     * The subjects a presence REQ asks about, or `null` if it isn't a presence query we can answer.
     * Every filter must be a bounded (kind 20001 or 40902) query naming an explicit subject set.
     */
    fun subjects(filters: List<Filter>): List<PubKey>? {
        if (filters.isEmpty()) return null
        // Deduplicates subjects named by several filters while keeping first-seen order.
        val out = LinkedHashSet<PubKey>()
        for (f in filters) {
            // A filter without kinds is unbounded, so the whole REQ is declined rather than
            // answered partially.
            val kinds = f.kinds ?: return null
            // singleOrNull requires exactly one kind: a filter listing both 20001 and 40902 is
            // declined.
            if (kinds.singleOrNull() != 20001 && kinds.singleOrNull() != 40902) return null
            // authors wins over #p when both are present; #p values that fail to parse are
            // silently dropped.
            val subjects = f.authors ?: f.tags?.get('p')?.mapNotNull { PubKey.parse(it) } ?: return null
            // If every #p value failed to parse, the list is empty and the REQ is declined.
            if (subjects.isEmpty()) return null
            out += subjects
        }
        return out.toList()
    }

    /**
     * One relay-signed kind-20001 event per subject that has a current presence in [tracker];
     * subjects without one are skipped.
     */
    suspend fun synthesize(
        tracker: PresenceTracker,
        identity: RelayIdentity,
        nowSecs: Long,
        subjects: List<PubKey>,
    ): List<Event> {
        val rows = mutableListOf<Event>()
        for (subject in subjects) {
            // Uses the default stale horizon; this read also prunes a stale entry from the
            // tracker.
            val p = tracker.presence(subject) ?: continue
            // Stamped with the request time, not when the status was seen; content is the trimmed,
            // lowercased status.
            rows += identity.signEvent(
                nowSecs,
                20001,
                listOf(listOf("p", subject.hex)),
                p.status,
            )
        }
        return rows
    }
}
