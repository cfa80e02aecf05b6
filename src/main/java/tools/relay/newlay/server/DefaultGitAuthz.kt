package tools.relay.newlay.server

import kotlinx.coroutines.withContext
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.EventQuery

/**
 * The default git-route authz, resolving visibility from the repo announcement.
 *
 * The announcement is looked up by the `(owner, repo)` pair in the URL
 * ([GitRepoAnnouncements.find]) on every read.
 *
 *  - announcement missing  → [GitReadDecision.NotFound]
 *  - `public` repo         → [GitReadDecision.Public]
 *  - private, no caller    → [GitReadDecision.NotFound]
 *  - private, restricted-group repo, caller not in group → [GitReadDecision.NotFound]
 *  - private, caller not relay member → [GitReadDecision.NotRelayMember] if the repo is bound
 *    to a group the caller belongs to, otherwise [GitReadDecision.NotFound]
 *  - private, caller relay member     → [GitReadDecision.Authenticated]
 *
 * [isMember] is the relay-member predicate and [groupMember] is the restricted-group
 * membership check.
 */
class DefaultGitAuthz(
    private val query: EventQuery,
    private val isMember: (PubKey) -> Boolean,
    private val groupMember: suspend (String, PubKey) -> Boolean,
) : GitAuthz {
    /**
     * The order of checks decides which callers can tell that a private repo exists.
     */
    override suspend fun authorizeRead(
        ownerHex: String,
        repo: String,
        caller: PubKey?,
    ): GitReadDecision {
        // Visibility is read from the announcement at the exact (owner, repo) in the URL.
        // The lookup runs on blockingQueryDispatcher because the query blocks.
        val event =
            withContext(blockingQueryDispatcher) {
                // A missing announcement answers NotFound before any caller check, so absent and
                // hidden repos look alike.
                GitRepoAnnouncements.find(query, ownerHex, repo)
            } ?: return GitReadDecision.NotFound
        // Public repos need no caller and no membership checks.
        if (GitRepoAnnouncements.isPublic(event)) return GitReadDecision.Public
        // Private: an anonymous request must not learn it exists.
        if (caller == null) return GitReadDecision.NotFound
        // A private repo bound to a restricted group is restricted to that group's
        // membership first; a non-member gets NotFound.
        val boundGroup = GitRepoAnnouncements.boundChannel(event)
        // This runs before the relay-member check, so even a relay member outside the bound group
        // gets NotFound.
        if (boundGroup != null && !groupMember(boundGroup, caller)) return GitReadDecision.NotFound
        // Private + authenticated: must be a relay member to read.
        if (!isMember(caller)) {
            // A group member who is not a relay member already knows the repo exists,
            // so they get NotRelayMember; everyone else stays indistinguishable.
            return if (boundGroup != null) GitReadDecision.NotRelayMember else GitReadDecision.NotFound
        }
        return GitReadDecision.Authenticated
    }

    /**
     * Only the relay-member predicate; ignores repo visibility and group binding.
     */
    override fun isRelayMember(caller: PubKey): Boolean = isMember(caller)
}
