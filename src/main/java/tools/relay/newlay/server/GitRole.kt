package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * The authenticated caller's git role for a repo (`"owner"` / `"admin"` / `"member"`).
 * Resolution order: the repo owner is `owner`; then a member of the repo's bound managed group
 * holding a privileged role is `admin`, any other member of it is `member`; otherwise the
 * relay-level role (`owner` / `admin`) applies, and anyone else is `member`.
 */
internal suspend fun gitRole(
    key: PubKey,
    ownerHex: String,
    repo: Event,
    gitGroupDirectory: GroupDirectory?,
    memberDirectory: RelayMemberDirectory?
): String {
    // The repo owner wins before any group or relay role is consulted.
    if (key.hex == ownerHex) return "owner"
    val boundId = GitRepoAnnouncements.boundChannel(repo)
    val state = gitGroupDirectory
    // Group roles apply only when the repo is bound and the group directory is loaded.
    if (boundId != null && state != null) {
        val group = state.group(boundId)
        // Membership in an unmanaged group is ignored, falling through to relay roles.
        if (group.managed && group.isMember(key)) {
            if (group.roles(key).any { GroupState.isPrivilegedRole(it) }) {
                return "admin"
            }
            // A bound-group member gets at most their group role, even if their relay role is
            // owner or admin.
            return "member"
        }
    }
    // Relay roles other than owner or admin, or no directory, yield member.
    val relayRole = memberDirectory?.roleOf(key)
    if (relayRole == "owner") {
        return "owner"
    }
    if (relayRole == "admin") {
        return "admin"
    }
    return "member"
}
