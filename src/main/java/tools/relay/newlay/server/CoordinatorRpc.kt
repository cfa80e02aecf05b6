package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * Gate for events exchanged with the relay's coordinator pubkey.
 *
 * Coordinator-facing kinds ([KINDS]) pass when they are addressed
 * `p: <coordinator>` or the session has AUTHed as the coordinator.
 * Announcement kinds ([ANNOUNCE_KINDS]) pass only when signed by the
 * coordinator on a session AUTHed as the coordinator.
 */
class CoordinatorRpc(val coordinator: PubKey) {
    companion object {
        /** The coordinator-facing kinds. */
        val KINDS: Set<Int> = setOf(
            25910,
            1059,
            21059,
        )

        /** The coordinator's own announcements: kind 0 profile and kind 10002. */
        val ANNOUNCE_KINDS: Set<Int> = setOf(0, 10002)
    }

    /**
     * Input-side gate: [event] is a coordinator-facing event that is either
     * addressed `p: <coordinator>` or arrives on a session AUTHed as the
     * coordinator, or a coordinator announcement on such a session.
     */
    fun matches(event: Event, authedPubkeys: Set<PubKey>): Boolean =
        (event.kind in KINDS && (event.isAddressedTo(coordinator) || coordinator in authedPubkeys)) ||
            (event.kind in ANNOUNCE_KINDS && event.pubkey == coordinator && coordinator in authedPubkeys)

    /**
     * Output-side gate: accepts only on a session that has AUTHed as the
     * coordinator, for coordinator-facing kinds or the coordinator's own
     * announcements.
     */
    fun isOwnOutput(event: Event, authedPubkeys: Set<PubKey>): Boolean =
        coordinator in authedPubkeys &&
            (event.kind in KINDS ||
                (event.kind in ANNOUNCE_KINDS && event.pubkey == coordinator))

    /**
     * Only tags with at least a name and a value count; a shorter tag is skipped rather than
     * indexed past its end.
     */
    private fun Event.isAddressedTo(who: PubKey): Boolean =
        tags.any { it.size >= 2 && it[0] == "p" && it[1] == who.hex }
}
