package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * [ReadGate] that hides giftwrap events from any caller who is not one of the event's
 * `p`-tag recipients.
 *
 * Gating is a dynamic flag ([gated]); when the gate is off it returns [EventVisibility.ALL].
 * An authed caller passes if their pubkey appears among any of the event's `p` tags, or,
 * when [authorCanRead] is set, if they authored the event. A giftwrap with no `p` tag is
 * hidden unless the author exemption applies.
 */
class GiftwrapReadGate(
    private val gated: () -> Boolean,
    private val giftwrapKinds: () -> Set<Int>,
    private val authorCanRead: () -> Boolean = { false },
) : ReadGate {

    // The flags and kinds are read once here, so a later toggle does not change a visibility
    // already built.
    override fun visibility(authedPubkeys: Set<PubKey>): EventVisibility {
        if (!gated()) return EventVisibility.ALL
        val kinds = giftwrapKinds()
        val canRead = authorCanRead()
        val authed = authedPubkeys.toSet()
        // Non-giftwrap kinds always pass. With no authed pubkeys, every giftwrap is hidden.
        return EventVisibility gate@{ event ->
            if (event.kind !in kinds) return@gate true
            // The wrap's author may read it when author self-read is enabled.
            if (canRead && event.pubkey in authed) return@gate true
            // Otherwise the caller must be one of the `p` recipients.
            event.tags.any { tag ->
                tag.size >= 2 && tag[0] == "p" && PubKey.parse(tag[1])?.let { it in authed } == true
            }
        }
    }
}
