package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * A [ReadGate] whose read visibility is decided per event kind by the [rules] map. Kinds without a
 * rule pass through unchanged. With no configured rules (`rules.isEmpty()`) it is inert and
 * everything stays visible.
 *
 * It has **no group or policy knowledge**: every pubkey rule is evaluated against the raw
 * authenticated set, never an expanded one. It can be composed with another gate via `gate.and(kindGate)`.
 *
 * @param rules event kind → [VisibilityRule].
 * @param identityPubkey the identity key, always given full visibility.
 * @param isModerator true when the pubkey is a moderator.
 */
class KindVisibilityGate(
    private val rules: Map<Int, VisibilityRule>,
    private val identityPubkey: PubKey? = null,
    private val isModerator: (PubKey) -> Boolean = { false },
) : ReadGate {

    // The identity check runs before any rule lookup, so the identity key sees every gated kind,
    // including MODERATOR_ONLY ones.
    override fun visibility(authedPubkeys: Set<PubKey>): EventVisibility {
        // Nothing gated → everything visible.
        if (rules.isEmpty()) return EventVisibility.ALL
        // The identity key gets full read access to every kind.
        if (identityPubkey != null && identityPubkey in authedPubkeys) return EventVisibility.ALL
        // Takes a copy of the set, so the returned visibility does not see later changes to the
        // caller's set.
        val authed = authedPubkeys.toSet()
        return EventVisibility { event ->
            when (rules[event.kind]) {
                // Kinds with no rule stay visible to everyone.
                null -> true
                VisibilityRule.P_TAG_GATED -> pTagAuthed(event, authed)
                VisibilityRule.AUTHOR_ONLY -> event.pubkey in authed
                VisibilityRule.AUTHOR_OR_P_TAG ->
                    event.pubkey in authed || pTagAuthed(event, authed)
                // Readable only when at least one authenticated pubkey is a moderator.
                VisibilityRule.MODERATOR_ONLY -> authed.any { isModerator(it) }
            }
        }
    }

    // Only "p" tags with a value count. Values that PubKey.parse rejects never match, and one
    // matching tag is enough.
    private fun pTagAuthed(event: Event, authed: Set<PubKey>): Boolean =
        event.tags.any { tag ->
            tag.size >= 2 && tag[0] == "p" &&
                PubKey.parse(tag[1])?.let { it in authed } == true
        }
}
