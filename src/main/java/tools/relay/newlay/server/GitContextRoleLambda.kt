package tools.relay.newlay.server

import kotlin.jvm.internal.Ref
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * Context role for a git repo announcement: "owner" when the key is the owner; when the
 * announcement is bound to a channel whose managed group has the key as member, "admin" for a
 * privileged role and "member" otherwise; else the relay member directory's owner/admin role,
 * falling back to "member".
 */
private suspend fun gitContextRole(
    key: PubKey,
    ownerHex: String,
    event: Event,
    gitGroupDirectory: Ref.ObjectRef<GroupDirectory>,
    memberDirectory: RelayMemberDirectory?,
): String {
    // The owner check comes first, so group roles never downgrade the owner.
    if (key.hex == ownerHex) return "owner"
    val boundChannel = GitRepoAnnouncements.boundChannel(event)
    // Read at call time, so a directory set later is used; while null, group roles are skipped.
    val gd = gitGroupDirectory.element
    if (boundChannel != null && gd != null) {
        val g = gd.group(boundChannel)
        // Unmanaged groups and non-members fall through to the relay directory.
        if (g.managed && g.isMember(key)) {
            val privileged = g.roles(key).any { GroupState.isPrivilegedRole(it) }
            return if (privileged) "admin" else "member"
        }
    }
    val relayRole = memberDirectory?.roleOf(key)
    // Null or any other role maps to member.
    return when (relayRole) {
        "owner" -> "owner"
        "admin" -> "admin"
        else -> "member"
    }
}
