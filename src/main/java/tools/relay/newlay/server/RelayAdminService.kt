package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.MetaField
import tools.relay.newlay.policy.acl.PolicyActor

/**
 * Handles the kind:90xx admin commands (9030 add, 9031 remove, 9032 change-role,
 * 9033 set-icon).
 *
 * The sender must be a team member (admin or owner) in the [RelayMemberDirectory];
 * banned senders and events outside the freshness window are rejected first.
 *
 *  - add/remove publish the NIP-43 8000/8001 audit event; add, remove and role change
 *    regenerate the member list
 *  - set-icon sets the relay meta `icon` via [PolicyActor.setRelayMeta]
 *
 * [handle] returns [CommandOutcome.Ok] on success and a [CommandOutcome.Rejected] with a
 * prefixed reason otherwise.
 *
 * [nowMillis] is injected so the freshness check can be driven in tests; by default it
 * reads [currentWallclockMillis].
 */
internal class RelayAdminService(
    private val directory: RelayMemberDirectory,
    private val restrictions: RestrictionCache,
    private val actor: PolicyActor,
    private val nip43: Nip43Service,
    /** The tier a freshly admitted kind:9030 member is granted. */
    private val memberTier: String,
    private val nowMillis: () -> Long = { currentWallclockMillis() },
    /** Invoked after a kind:9030 add that admitted a new member. */
    private val onMemberAdmitted: suspend () -> Unit = {},
) : CommandHandler {

    /** True for the contiguous 9030–9033 band. */
    override fun routes(event: Event): Boolean = event.kind in KIND_ADD until KIND_SET_ICON + 1

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome {
        // Converts to whole seconds, the same unit as `createdAt`, for both the ban and the
        // freshness checks.
        val now = nowMillis() / 1000
        // Ban + freshness gates.
        if (restrictions.isBanned(event.pubkey, now)) {
            return CommandOutcome.Rejected(RejectPrefix.Blocked.format("you are banned from this relay"))
        }
        // The ban check comes first, so a banned sender sees Blocked even when the event is also
        // stale.
        if (!CommandFreshness.isFresh(event, now)) {
            return CommandOutcome.Rejected(RejectPrefix.Invalid.format("event timestamp out of range"))
        }
        // Authorization: admin or owner. An unknown / regular actor is restricted.
        val senderRole = directory.roleOf(event.pubkey)
        // A null role (unknown pubkey) fails this check as well, so only directory members with a
        // team role get past this point.
        if (senderRole != "owner" && senderRole != "admin") {
            return CommandOutcome.Rejected(RejectPrefix.Restricted.format("actor not authorized: must be admin or owner"))
        }
        return when (event.kind) {
            KIND_ADD -> handleAdd(event, senderRole)
            KIND_REMOVE -> handleRemove(event, senderRole)
            KIND_CHANGE_ROLE -> handleChangeRole(event, senderRole)
            KIND_SET_ICON -> handleSetIcon(event)
            else -> CommandOutcome.NotMine
        }
    }

    /** 9030 add member: grants the member tier, emits the 8000 audit and regenerates the
     *  member list. Role defaults to `member`; only the owner may grant `admin`. */
    private suspend fun handleAdd(event: Event, senderRole: String?): CommandOutcome {
        val target = target(event) ?: return invalid("missing or invalid target p tag")
        // An empty `role` value is treated the same as an absent tag and falls back to `member`.
        val role = (event.firstTagValue("role")?.takeIf { it.isNotEmpty() } ?: "member")
        if (role == "owner") return invalid("invalid role: use kind:9032 to promote to owner")
        // An admin sender may add only plain members. The owner check runs before the general role
        // check, so an admin asking for `admin` gets Restricted rather than Invalid.
        if (role == "admin" && senderRole != "owner") return restricted("actor not authorized: only owner can grant admin role")
        if (role != "admin" && role != "member") return invalid("invalid role: $role")
        // An existing member is left unchanged and acknowledged.
        if (directory.roleOf(target) != null) return CommandOutcome.Ok("")
        directory.put(target = target, role = role, addedBy = event.pubkey, createdAt = event.createdAt)
        // Grant the member tier, publish the 8000 audit and regenerate the member list.
        actor.assignTier(target, memberTier, AclSource.NIP43, "buzz 9030 add")
        // Runs only after the directory entry and tier are in place.
        nip43.publishAudit(8000, target)
        nip43.regenerateMemberList()
        onMemberAdmitted()
        return CommandOutcome.Ok("")
    }

    /** 9031 remove member: revokes the tier, emits the 8001 audit and regenerates the
     *  member list. */
    private suspend fun handleRemove(event: Event, senderRole: String?): CommandOutcome {
        val target = target(event) ?: return invalid("missing or invalid target p tag")
        // Checked before the target's role is looked up, so self-removal is refused even for the
        // owner.
        if (target == event.pubkey) return invalid("cannot remove yourself")
        val targetRole = directory.roleOf(target)
        if (targetRole == "owner") return restricted("cannot remove the relay owner")
        // Runs before the not-found check, so this restriction is reported ahead of "member not
        // found". An admin may remove only plain members, while the owner may remove admins too.
        if (senderRole == "admin" && targetRole == "admin") return restricted("actor not authorized: admins can only remove members")
        if (targetRole == null) return invalid("member not found: ${target.hex}")
        directory.remove(target)
        // Only the NIP43-sourced tier is revoked.
        actor.unassignTier(target, AclSource.NIP43)
        nip43.publishAudit(8001, target)
        nip43.regenerateMemberList()
        return CommandOutcome.Ok("")
    }

    /** 9032 change role (owner only): overwrites the member role and regenerates the
     *  member list, with no tier or audit change. */
    private suspend fun handleChangeRole(event: Event, senderRole: String?): CommandOutcome {
        if (senderRole != "owner") return restricted("actor not authorized: must be owner")
        val target = target(event) ?: return invalid("missing or invalid target p tag")
        if (target == event.pubkey) return invalid("cannot change your own role")
        // Unlike add, change-role requires an explicit `role` tag and does not default to
        // `member`.
        val newRole = event.firstTagValue("role") ?: return invalid("missing role tag")
        if (newRole == "owner") return invalid("cannot set role to owner")
        if (newRole != "admin" && newRole != "member") return invalid("invalid role: $newRole")
        val targetRole = directory.roleOf(target)
        if (targetRole == "owner") return restricted("cannot change the relay owner's role")
        if (targetRole == null) return invalid("member not found: ${target.hex}")
        // Only the role changes; the directory keeps the original `addedBy` / `createdAt`.
        directory.put(target = target, role = newRole, addedBy = event.pubkey, createdAt = event.createdAt)
        nip43.regenerateMemberList()
        return CommandOutcome.Ok("")
    }

    /** 9033 set relay icon: an http(s) URL or a bounded data:image/ URL; empty clears. */
    private suspend fun handleSetIcon(event: Event): CommandOutcome {
        // A missing `icon` tag becomes "". That skips validation and is passed through to
        // `setRelayMeta` to clear the icon.
        val icon = event.firstTagValue("icon").orEmpty()
        if (icon.isNotEmpty()) {
            // `isWhitespace` does not cover every control character, so the 0x00–0x1F range and
            // DEL (0x7F) are excluded explicitly.
            if (icon.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7F }) {
                return invalid("icon url must not contain whitespace or control characters")
            }
            if (icon.startsWith("data:image/")) {
                // The data URL limit is 96 * 1024 = 98304 chars, compared against String.length in
                // UTF-16 units.
                if (icon.length > MAX_DATA_ICON_CHARS) return invalid("icon data url too large")
            } else if (icon.startsWith("http://") || icon.startsWith("https://")) {
                if (icon.length > MAX_HTTP_ICON_CHARS) return invalid("icon url too long")
            } else {
                return invalid("icon must be an http(s) url or a data:image/ url")
            }
        }
        return try {
            actor.setRelayMeta(MetaField.ICON, icon)
            CommandOutcome.Ok("")
        } catch (e: IllegalArgumentException) {
            invalid(e.message ?: "icon rejected")
        }
    }

    /** The event's first `p` tag, lowercased and parsed; null when absent or malformed. */
    private fun target(event: Event): PubKey? =
        event.firstTagValue("p")?.lowercase()?.let { PubKey.parse(it) }

    private fun invalid(message: String) =
        CommandOutcome.Rejected(RejectPrefix.Invalid.format(message))

    private fun restricted(message: String) =
        CommandOutcome.Rejected(RejectPrefix.Restricted.format(message))

    companion object {
        const val KIND_ADD: Int = 9030
        const val KIND_REMOVE: Int = 9031
        const val KIND_CHANGE_ROLE: Int = 9032
        const val KIND_SET_ICON: Int = 9033
        /** Max length (chars) of the `icon` tag's bounded `data:image/` URL alternative. */
        const val MAX_DATA_ICON_CHARS: Int = 96 * 1024
        /** Max length (chars) of an `http(s)` icon URL. */
        const val MAX_HTTP_ICON_CHARS: Int = 2048
    }
}
