/*
 * Processes relay moderation command events: bans, unbans, timeouts, untimeouts and report
 * resolutions. handle screens each command in a fixed order (banned sender, stale timestamp,
 * sender role) and then dispatches by kind. The four pubkey handlers parse the target, run
 * targetGuard, rewrite the target's RestrictionRecord through RestrictionCache and append an audit
 * entry with mirrorAction. Report resolution checks its tags, loads the report event, stores the
 * status and action, and then logs against the reported author. All time checks use whole seconds
 * from the injected nowMillis clock.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.BuzzDatabases
import tools.relay.newlay.store.buzz.ModerationActionCodec
import tools.relay.newlay.store.buzz.ReportStatusCodec
import tools.relay.newlay.store.buzz.RestrictionRecord

/**
 * Moderation commands (KIND_BAN 9040 / KIND_UNBAN 9041 /
 * KIND_TIMEOUT 9042 / KIND_UNTIMEOUT 9043 / KIND_RESOLVE_REPORT 9044).
 *
 * - Ban/Unban write the pubkey-wide [RestrictionCache] and delegate to
 *   [PolicyActor]; a ban also closes the target's live connections.
 * - Timeout/Untimeout write only the pubkey-wide timeout expiry.
 * - ResolveReport verifies the expected status/action pairing, stores the
 *   report status and logs the action against the reported event's author.
 */
public class ModerationService(
    private val directory: RelayMemberDirectory,
    private val restrictions: RestrictionCache,
    private val actor: PolicyActor,
    private val store: Store,
    private val dbs: BuzzDatabases,
    private val query: EventQuery,
    private val connections: ConnectionRegistry,
    private val nowMillis: () -> Long = ::currentWallclockMillis,
) : CommandHandler {

    /**
     * Claims the contiguous range 9040..9044 inclusive, which covers exactly the five kind
     * constants below.
     */
    override fun routes(event: Event): Boolean = event.kind in KIND_BAN..KIND_RESOLVE_REPORT

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome {
        // Integer division truncates to whole seconds, e.g. 1_700_000_000_999 ms becomes
        // 1_700_000_000. Every expiry comparison below uses this value.
        val nowSec = nowMillis() / 1000
        // A banned sender may not issue any moderation command.
        if (restrictions.isBanned(event.pubkey, nowSec)) {
            return CommandOutcome.Rejected(
                RejectPrefix.Blocked.format("you are banned from this relay"),
            )
        }
        // This check comes after the ban check, so a banned sender always gets the Blocked
        // message, even for a stale event.
        if (!CommandFreshness.isFresh(event, nowSec)) {
            return CommandOutcome.Rejected(RejectPrefix.Invalid.format("event timestamp out of range"))
        }
        // Only the exact strings "owner" and "admin" pass. Any other role, including a null one,
        // is rejected as restricted.
        val senderRole = directory.roleOf(event.pubkey)
        // The sender must be admin or owner.
        if (senderRole != "owner" && senderRole != "admin") {
            return restricted("actor not authorized: must be admin or owner")
        }
        return when (event.kind) {
            KIND_BAN -> handleBan(event, senderRole, nowSec)
            KIND_UNBAN -> handleUnban(event, senderRole)
            KIND_TIMEOUT -> handleTimeout(event, senderRole, nowSec)
            KIND_UNTIMEOUT -> handleUntimeout(event, senderRole)
            KIND_RESOLVE_REPORT -> handleResolveReport(event)
            else -> CommandOutcome.NotMine
        }
    }

    /**
     * Ban and unban also go to PolicyActor, unlike timeouts, which touch only the restriction
     * record.
     */
    private suspend fun handleBan(event: Event, senderRole: String, nowSec: Long): CommandOutcome {
        val target = target(event) ?: return invalid("missing or invalid target p tag")
        targetGuard(senderRole, target)?.let { return it }
        // No expiration tag means a permanent ban (0).
        val expiry = event.firstTagValue("expiration")?.let { raw ->
            raw.toLongOrNull()?.takeIf { it > nowSec }
                ?: return invalid("expiration must be a unix timestamp in the future")
        } ?: 0L
        val reason = event.firstTagValue("reason")
        // The existing record is copied, so a current mutedUntil survives the ban. A pubkey with
        // no record starts from a default RestrictionRecord.
        restrictions.update(target) { (it ?: RestrictionRecord()).copy(banned = true, banExpiresAt = expiry) }
        mirrorAction(target, event)
        // The cache and the audit log are written before the actor call and the disconnects.
        // reason stays null when there is no reason tag.
        actor.banPubkey(target, reason)
        // Close every live connection of the banned pubkey.
        connections.connectionsFor(target).forEach { it.killConnection("you are banned from this relay") }
        return CommandOutcome.Ok("")
    }

    private suspend fun handleUnban(event: Event, senderRole: String): CommandOutcome {
        val target = target(event) ?: return invalid("missing or invalid target p tag")
        targetGuard(senderRole, target)?.let { return it }
        // Clears only the ban fields and leaves any timeout in place.
        restrictions.update(target) { (it ?: RestrictionRecord()).copy(banned = false, banExpiresAt = 0L) }
        mirrorAction(target, event)
        actor.unbanPubkey(target)
        return CommandOutcome.Ok("")
    }

    private suspend fun handleTimeout(event: Event, senderRole: String, nowSec: Long): CommandOutcome {
        val target = target(event) ?: return invalid("missing or invalid target p tag")
        targetGuard(senderRole, target)?.let { return it }
        // Unlike a ban, the expiration is required. A missing or non-numeric value gets this
        // message, not the "future" one.
        val expiry = event.firstTagValue("expiration")?.toLongOrNull()
            ?: return invalid("timeout requires an expiration tag")
        // The boundary is strict: with nowSec 1000, an expiration of 1000 is rejected and 1001 is
        // accepted.
        if (expiry <= nowSec) return invalid("timeout expiration must be in the future")
        // Only mutedUntil changes. Live connections stay open and PolicyActor is not told.
        restrictions.update(target) { (it ?: RestrictionRecord()).copy(mutedUntil = expiry) }
        mirrorAction(target, event)
        return CommandOutcome.Ok("")
    }

    private suspend fun handleUntimeout(event: Event, senderRole: String): CommandOutcome {
        val target = target(event) ?: return invalid("missing or invalid target p tag")
        targetGuard(senderRole, target)?.let { return it }
        // Zero clears the timeout and leaves any ban untouched.
        restrictions.update(target) { (it ?: RestrictionRecord()).copy(mutedUntil = 0L) }
        mirrorAction(target, event)
        return CommandOutcome.Ok("")
    }

    private suspend fun handleResolveReport(event: Event): CommandOutcome {
        // Tags with fewer than two entries are ignored rather than counted. Two report tags are
        // rejected, not merged.
        val reportTags = event.tags.filter { it.size >= 2 && it[0] == "report" }
        if (reportTags.size != 1) {
            return invalid("exactly one report tag is required")
        }
        // Lowercasing first lets upper-case hex ids parse.
        val reportId = EventId.parse(reportTags[0][1].lowercase())
            ?: return invalid("report tag must be a 64-hex event id")

        val statusTags = event.tags.filter { it.size >= 2 && it[0] == "status" }
        if (statusTags.size != 1) {
            return invalid("exactly one status tag is required")
        }
        val status = when (statusTags[0][1]) {
            "resolved" -> ReportStatusCodec.STATUS_RESOLVED
            "dismissed" -> ReportStatusCodec.STATUS_DISMISSED
            else -> return invalid("status must be resolved or dismissed")
        }

        val actionTags = event.tags.filter { it.size >= 2 && it[0] == "action" }
        if (actionTags.size != 1) {
            return invalid("exactly one action tag is required")
        }
        val action = actionTags[0][1]
        if (action !in VALID_ACTIONS) {
            return invalid("invalid action: $action")
        }

        // Pairs action with status: "dismiss" needs "dismissed", and every other valid action,
        // such as "ban", needs "resolved". status has already been limited to those two words.
        val expectedStatus = if (action == "dismiss") "dismissed" else "resolved"
        if (statusTags[0][1] != expectedStatus) {
            return invalid("action $action requires status $expectedStatus")
        }

        // Kind 1984 is the report event kind.
        val reportEvent = query.query(listOf(Filter(ids = listOf(reportId), kinds = listOf(1984))))
            .firstOrNull()
            ?: return invalid("report not found")

        // Update the report status in its own write transaction.
        val result =
            store.execute { txn ->
                txn.put(
                    dbs.moderationReportStatus,
                    reportId.bytes,
                    ReportStatusCodec.encode(status, action),
                )
            }
        // A failed write returns before the audit entry, so no action is logged for an unrecorded
        // status.
        if (result is WriteResult.Failed) {
            return CommandOutcome.Rejected(RejectPrefix.Error.format("could not record report status"))
        }
        // Audit action-log entry for the reported author.
        mirrorAction(reportEvent.pubkey, event)
        return CommandOutcome.Ok("")
    }

    /** Refuses to moderate the owner, and only the owner may moderate an admin. Null = allowed. */
    private fun targetGuard(senderRole: String, target: PubKey): CommandOutcome? {
        // A pubkey with no role in the directory is neither owner nor admin, so it can be
        // moderated.
        val targetRole = directory.roleOf(target)
        if (targetRole == "owner") return restricted("cannot moderate the relay owner")
        if (targetRole == "admin" && senderRole != "owner") {
            return restricted("actor not authorized: only the owner can moderate an admin")
        }
        return null
    }

    /**
     * putDup adds a new value under the target's key, so repeated actions build up a history. Each
     * entry stores the command's createdAt, kind and issuing moderator pubkey, and it is written
     * in its own transaction, apart from the restriction update.
     */
    private suspend fun mirrorAction(target: PubKey, event: Event) {
        store.execute { txn ->
            txn.putDup(
                dbs.moderationAction,
                target.bytes,
                ModerationActionCodec.encode(event.createdAt, event.kind, event.pubkey),
            )
        }
    }

    /**
     * Only the first p tag counts. The result is null when the tag is missing or does not parse as
     * a pubkey.
     */
    private fun target(event: Event): PubKey? =
        event.firstTagValue("p")?.lowercase()?.let(PubKey::parse)

    /**
     * Wraps the message with the Invalid prefix, for malformed commands.
     */
    private fun invalid(message: String) = CommandOutcome.Rejected(RejectPrefix.Invalid.format(message))

    /**
     * Wraps the message with the Restricted prefix, for authorization failures.
     */
    private fun restricted(message: String) =
        CommandOutcome.Rejected(RejectPrefix.Restricted.format(message))

    companion object {
        const val KIND_BAN = 9040
        const val KIND_UNBAN = 9041
        const val KIND_TIMEOUT = 9042
        const val KIND_UNTIMEOUT = 9043
        const val KIND_RESOLVE_REPORT = 9044
        // These are accepted action labels. Report resolution only stores the label beside the
        // status and does not perform the action itself.
        val VALID_ACTIONS: Set<String> = setOf("delete", "kick", "ban", "timeout", "dismiss", "escalate")
    }
}
