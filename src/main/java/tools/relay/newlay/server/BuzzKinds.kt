package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey

/**
 * Buzz-specific kind numbers and the read/write policy sets the bridge enforces.
 */
object BuzzKinds {

    const val PRESENCE_UPDATE = 20001
    const val TYPING_INDICATOR = 20002
    const val PRODUCT_FEEDBACK = 42000
    const val AGENT_OBSERVER_FRAME = 24200
    const val KIND_MANAGED_AGENT = 30177

    const val PRESENCE_SNAPSHOT = 40902
    const val SYSTEM_MESSAGE = 40099
    const val THREAD_SUMMARY = 39005
    const val WINDOW_BOUNDS = 39006
    const val DM_VISIBILITY_SNAPSHOT = 30622

    const val HUDDLE_STARTED = 48100
    const val HUDDLE_PARTICIPANT_JOINED = 48101
    const val HUDDLE_PARTICIPANT_LEFT = 48102
    const val HUDDLE_ENDED = 48103
    const val HUDDLE_LIVENESS = 48104
    const val HUDDLE_GUIDELINES = 48106
    const val HUDDLE_REACTION = 24810

    const val DM_HIDE = 41012
    const val DM_ADD_MEMBER = 41011
    const val DM_OPEN = 41010

    const val MEMBER_ADDED_NOTIFICATION = 44100
    const val MEMBER_REMOVED_NOTIFICATION = 44101

    const val P_GATE_REFUSAL =
        "restricted: p-gated events require #p matching your pubkey"

    /**
     * Covers 41010 through 41012, so any kind added between DM_OPEN and DM_HIDE becomes a DM
     * command.
     */
    val DM_COMMAND_KINDS: IntRange = DM_OPEN..DM_HIDE

    /** Per-kind visibility rule applied to stored rows. */
    val VISIBILITY: Map<Int, VisibilityRule> = mapOf(
        AGENT_OBSERVER_FRAME to VisibilityRule.P_TAG_GATED,
        MEMBER_ADDED_NOTIFICATION to VisibilityRule.P_TAG_GATED,
        MEMBER_REMOVED_NOTIFICATION to VisibilityRule.P_TAG_GATED,
        DM_VISIBILITY_SNAPSHOT to VisibilityRule.P_TAG_GATED,
        44200 to VisibilityRule.AUTHOR_OR_P_TAG,
        30300 to VisibilityRule.AUTHOR_ONLY,
        30350 to VisibilityRule.AUTHOR_ONLY,
        1984 to VisibilityRule.MODERATOR_ONLY,
        9035 to VisibilityRule.MODERATOR_ONLY,
        9036 to VisibilityRule.MODERATOR_ONLY,
    )

    /** Kinds only the relay itself may write. */
    val RELAY_ONLY_WRITE: Set<Int> = setOf(
        13535, 8002, 8003,
        39005, 39006,                  // thread summaries, window bounds
        40901, 40902,
        DM_VISIBILITY_SNAPSHOT,
        HUDDLE_PARTICIPANT_JOINED, HUDDLE_PARTICIPANT_LEFT, HUDDLE_LIVENESS,
    )

    /** Kinds readable only by members. */
    val MEMBER_ONLY_READ: Set<Int> = setOf(
        13534, 33534,
        8000, 8001,
        13535, 8002, 8003,
        39000, 39001, 39002, 39003,
        39005, 39006,                  // thread summaries, window bounds
        40901, 40902,
        20001, 20002, 30177,           // presence/typing + managed-agent profile
    )

    /** Kinds whose filters must carry a `#p` naming an authed pubkey. */
    val P_TAG_FILTER_GATED: Set<Int> = setOf(
        AGENT_OBSERVER_FRAME, MEMBER_ADDED_NOTIFICATION, MEMBER_REMOVED_NOTIFICATION,
        DM_VISIBILITY_SNAPSHOT, 44200,
    )

    /** Gated kinds for which an `ids` filter does not lift the `#p` requirement. */
    val P_TAG_NO_IDS_EXEMPTION: Set<Int> = setOf(DM_VISIBILITY_SNAPSHOT, 44200)

    /** True when every filter touching a p-gated kind names only authed pubkeys in its `#p`
     *  (or looks up explicit ids, where the kinds allow that). The relay identity, when authed,
     *  is always authorized. */
    fun pGatedFiltersAuthorized(filters: List<Filter>, authed: Set<PubKey>, identityPubkey: PubKey?): Boolean {
        // When the relay's own pubkey is authed, every filter passes, gated or not.
        if (identityPubkey != null && identityPubkey in authed) return true
        return filters.all { filter ->
            val kinds = filter.kinds ?: return@all true
            if (kinds.none { it in P_TAG_FILTER_GATED }) return@all true
            // Explicit ids lift the #p rule only when no listed kind is in P_TAG_NO_IDS_EXEMPTION.
            // An empty ids list does not count.
            if (kinds.none { it in P_TAG_NO_IDS_EXEMPTION } && !filter.ids.isNullOrEmpty()) return@all true
            val pTags = filter.tags?.get('p')
            // An empty or missing #p fails. Every value must parse as a pubkey and be authed, so
            // one stranger key rejects the whole filter.
            !pTags.isNullOrEmpty() && pTags.all { tag ->
                val key = PubKey.parse(tag)
                key != null && key in authed
            }
        }
    }
}
