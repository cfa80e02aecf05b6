package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey

/**
 * A composable [ReadGate] that confines workspace content to relay members.
 *
 * Membership = [isMember] for any authenticated pubkey, or the [identityPubkey] itself.
 */
class RelayMembershipGate(
    private val isMember: (PubKey) -> Boolean,
    private val identityPubkey: PubKey,
) : ReadGate {
    /**
     * One member key among several authenticated keys is enough for full access.
     */
    private fun memberRead(authedPubkeys: Set<PubKey>): Boolean =
        identityPubkey in authedPubkeys || authedPubkeys.any(isMember)

    /** Live fan-out: full for any member, else workspace content hidden except the self-scoped roster
     *  (see [isSelfScopedRoster]). */
    override fun visibility(authedPubkeys: Set<PubKey>): EventVisibility {
        if (memberRead(authedPubkeys)) return EventVisibility.ALL
        // Snapshot of the caller's set, since the returned lambda runs later against each event.
        val authed = authedPubkeys.toSet()
        // Non-members still get everything outside workspace content, plus roster events that name
        // one of their own keys.
        return EventVisibility { event -> !isWorkspaceContent(event) || isSelfScopedRoster(event, authed) }
    }

    /**
     * REQ gate. A non-member's REQ may read workspace content only if each filter either targets none
     * or is a genuine self-discovery (see [isSelfDiscovery]). Returns null if allowed, else a reason.
     */
    fun gateFilters(filters: List<Filter>, authedPubkeys: Set<PubKey>): String? {
        if (memberRead(authedPubkeys)) return null
        for (filter in filters) {
            // A single offending filter rejects the whole REQ.
            if (targetsWorkspaceContent(filter) && !isSelfDiscovery(filter, authedPubkeys)) {
                // auth-required vs restricted, keyed on whether the caller authenticated at all.
                return if (authedPubkeys.isEmpty()) {
                    "auth-required: relay membership required to read workspace content"
                } else {
                    "restricted: not a relay member"
                }
            }
        }
        return null
    }

    /** Sync is allowed only for a member. Returns null to accept, or a reason. */
    fun gateSync(authedPubkeys: Set<PubKey>): String? {
        if (memberRead(authedPubkeys)) return null
        // Same auth-required vs restricted classification as `gateFilters`.
        return if (authedPubkeys.isEmpty()) {
            "auth-required: relay membership required to read workspace content"
        } else {
            "restricted: not a relay member"
        }
    }

    /** Write backstop: workspace content may be published only by the identity or a member, except for
     *  [WRITE_EXEMPT_KINDS] and [BUZZ_COMMAND_KINDS]. Returns null to accept, or a reason. */
    fun gateWrite(event: Event, authedPubkeys: Set<PubKey>): String? {
        // Non-workspace events pass whatever the author or auth state.
        if (!isWorkspaceContent(event)) return null
        // Exempt kinds pass before any authorship check, so any author may publish them.
        if (event.kind in WRITE_EXEMPT_KINDS || event.kind in BUZZ_COMMAND_KINDS) return null
        // Judged on the event's author, not on who authenticated. authedPubkeys only picks the
        // reason text.
        if (event.pubkey == identityPubkey || isMember(event.pubkey)) return null
        return if (authedPubkeys.isEmpty()) {
            "auth-required: relay membership required to publish workspace content"
        } else {
            "restricted: not a relay member"
        }
    }

    private fun targetsWorkspaceContent(filter: Filter): Boolean {
        // Any `h` entry counts, regardless of kinds.
        if (filter.tags?.get('h') != null) return true
        val kinds = filter.kinds
        if (kinds.isNullOrEmpty()) return false
        // Counts only when every kind is member-only. For example, kinds [1, X] with only X
        // member-only is not counted here.
        return kinds.all { it in BuzzKinds.MEMBER_ONLY_READ }
    }

    /**
     * A genuine self-discovery REQ: `#p` carrying ONLY self-keys AND scoped only to the roster kind
     * [GROUP_MEMBERS_KIND].
     */
    private fun isSelfDiscovery(filter: Filter, authed: Set<PubKey>): Boolean {
        if (authed.isEmpty()) return false
        val kinds = filter.kinds
        // Empty kinds, or any kind besides 39002, disqualifies.
        if (kinds.isNullOrEmpty() || kinds.any { it != GROUP_MEMBERS_KIND }) return false
        val pTags = filter.tags?.get('p')
        if (pTags.isNullOrEmpty()) return false
        // Every `p` value must parse and be one of the caller's keys. For example, [mine, someone
        // else's] fails.
        return pTags.all { PubKey.parse(it)?.let { key -> key in authed } == true }
    }

    /**
     * A [GROUP_MEMBERS_KIND] event whose `p` tags name one of the viewer's own keys.
     */
    private fun isSelfScopedRoster(event: Event, authed: Set<PubKey>): Boolean {
        if (event.kind != GROUP_MEMBERS_KIND) return false
        // One matching `p` tag suffices. Tags shorter than two elements are skipped.
        return event.tags.any { tag ->
            tag.size >= 2 && tag[0] == "p" && PubKey.parse(tag[1])?.let { it in authed } == true
        }
    }

    companion object {
        /** The group-roster kind. */
        const val GROUP_MEMBERS_KIND = 39002

        /** Workspace content: a kind in [BuzzKinds.MEMBER_ONLY_READ], a kind in
         *  [BuzzKinds.DM_COMMAND_KINDS], or any event carrying an `h` tag. */
        internal fun isWorkspaceContent(event: Event): Boolean =
            event.kind in BuzzKinds.MEMBER_ONLY_READ ||
                event.kind in BuzzKinds.DM_COMMAND_KINDS ||
                event.tags.any { it.size >= 2 && it[0] == "h" }

        /** Kinds exempt from [gateWrite]. */
        internal val WRITE_EXEMPT_KINDS = setOf(28934, 28936, 9021, 9022)

        /** Command kinds exempt from [gateWrite]. */
        internal val BUZZ_COMMAND_KINDS = 9030..9044
    }
}
