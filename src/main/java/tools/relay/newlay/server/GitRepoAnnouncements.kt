package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.EventQuery

/**
 * Lookups over NIP-34 repo announcements for the code-hosting substrate:
 * locating a repo by its owner and repo name.
 *
 * The announcement is signed by the owner, so owner + repo-name identify it,
 * and the parent Buzz channel comes from its `["buzz-channel", <id>]` tag.
 */
object GitRepoAnnouncements {
    /**
     * Announcement kind; find queries only this kind.
     */
    const val ANNOUNCEMENT_KIND = 30617
    const val STATE_KIND = 30618

    /**
     * Repo announcement (kind 30617) signed by [ownerHex] whose `d` tag
     * is [repo], or null if none or if [ownerHex] is not a valid pubkey.
     */
    fun find(query: EventQuery, ownerHex: String, repo: String): Event? {
        // An owner string that does not parse yields null before any query, so a malformed path
        // reads the same as a missing repo.
        val author = PubKey.parse(ownerHex) ?: return null
        // The limit of 1 relies on kind 30617 being addressable by author plus d tag, so at most
        // one current announcement matches.
        return query.query(
            filters = listOf(
                Filter(
                    authors = listOf(author),
                    kinds = listOf(ANNOUNCEMENT_KIND),
                    tags = mapOf('d' to listOf(repo)),
                    limit = 1
                )
            )
        ).firstOrNull()
    }

    /**
     * Parent channel id binding a repo: the announcement's
     * `["buzz-channel", <id>]` tag, or null if absent or empty.
     */
    fun boundChannel(event: Event): String? =
        event.tags.firstOrNull { it.getOrNull(0) == "buzz-channel" }?.getOrNull(1)?.takeIf { it.isNotEmpty() }

    /**
     * True when the announcement carries the `["public"]` tag.
     * Presence-only, not value-sensitive.
     */
    fun isPublic(event: Event): Boolean =
        event.tags.any { it.getOrNull(0) == "public" }
}
