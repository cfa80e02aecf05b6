package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.policy.acl.AclSource
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.NotificationBus
import tools.relay.newlay.store.Subscription

/**
 * NIP-SA **managed agents**. An agent is announced with a PARAMETERIZED
 * REPLACEABLE `kind 30177` event (`d` = its pubkey) signed by its **owner**.
 * If that owner is a *relay member*, the agent is granted [memberTier]; a
 * `kind 5` deletion of the record by its owner or a moderator revokes the grant.
 *
 * Honesty on possession: a `30177` is *claimed*, not cryptographically
 * attested. The real protection is that such a record must be signed by a
 * relay *member*. An attacker wanting the agent tier would have to compromise
 * a member/moderator key.
 */
class AgentMembershipListener(
    scope: CoroutineScope,
    notifications: NotificationBus,
    private val actor: PolicyActor,
    private val directory: RelayMemberDirectory,
    private val memberTier: String,
    /** Backing query for the startup [reconcile] sweep. */
    private val query: EventQuery,
) {
    private val sub: Subscription = notifications.subscribe("agent-membership", 256)

    /** `owner:agent` pairs whose record granted the agent tier. */
    private val granted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val job = scope.launch {
        for (batch in sub.batches) {
            for (committed in batch.events) {
                val event = committed.event
                // A failure on one event is logged and skipped so the collector keeps consuming
                // the rest of the batch and later batches.
                try {
                    when (event.kind) {
                        30_177 -> onRecord(event)
                        5 -> onDelete(event)
                    }
                } catch (e: Exception) {
                    Log.warn("server", "agent-membership: ${event.id.hex.take(8)} skipped: ${e.message}")
                }
            }
        }
    }

    /**
     * Startup reconcile: re-derive the agent-tier grant from every stored
     * `kind 30177` record. [onRecord] is idempotent (`assignTier`), so
     * replaying them is harmless and converges the granted set after a
     * restart. Choke: no new decision point — it re-applies the *same*
     * [onRecord] path the live subscription uses.
     */
    internal suspend fun reconcile() {
        // The scan is bounded, so with more than RECONCILE_SCAN_CAP stored records some are not
        // replayed at startup.
        val records = query.query(
            listOf(Filter(kinds = listOf(30_177), limit = RECONCILE_SCAN_CAP)),
            maxLimit = RECONCILE_SCAN_CAP,
        )
        for (event in records) {
            try {
                onRecord(event)
            } catch (e: Exception) {
                Log.warn("server", "agent-membership reconcile: ${event.id.hex.take(8)} skipped: ${e.message}")
            }
        }
        if (records.isNotEmpty()) {
            Log.info("server") { "agent-membership reconcile: swept ${records.size} stored record(s)" }
        }
    }

    private suspend fun onRecord(event: Event) {
        // The owner is checked at processing time, so a record stored before its signer became a
        // member grants nothing until reconcile replays it.
        if (!directory.isMember(event.pubkey)) {
            Log.info("server") { "managed agent record ${event.id.hex.take(8)} by non-member ${event.pubkey.hex.take(8)}: no grant" }
            return
        }
        // A record with no `d` tag, or one that does not parse as a pubkey, grants nothing and
        // does not throw.
        val agent = event.firstTagValue("d")?.let { PubKey.parse(it) } ?: return
        val source = "managed agent (30177 by ${event.pubkey.hex.take(8)})"
        actor.assignTier(agent, memberTier, AclSource.NIP43, source)
        granted.add("${event.pubkey.hex}:${agent.hex}")
        Log.info("server") { "managed agent ${agent.hex.take(8)} granted \"$memberTier\" (30177 by ${event.pubkey.hex.take(8)})" }
    }

    private suspend fun onDelete(event: Event) {
        val isMod = directory.isModerator(event.pubkey)
        for (t in event.tags) {
            if (t.size < 2 || t[0] != "a") continue
            val parts = t[1].split(':')
            // Only three-part addresses of the form `30177:<owner>:<agent>` are handled; other
            // kinds and malformed addresses are ignored.
            if (parts.size != 3 || parts[0] != "30177") continue
            // A non-moderator may revoke only records whose address names their own pubkey and
            // whose record actually granted the agent tier.
            if (!isMod && event.pubkey.hex != parts[1]) continue   // owner or mod only
            val agent = PubKey.parse(parts[2]) ?: continue
            if (!granted.remove("${parts[1]}:${agent.hex}") && !isMod) continue
            actor.unassignTier(agent, AclSource.NIP43)
            Log.info("server") { "managed agent ${agent.hex.take(8)} membership revoked (delete by ${event.pubkey.hex.take(8)})" }
        }
    }

    fun stop() {
        // The subscription is cancelled before the job so that the batch loop ends along with the
        // coroutine.
        sub.cancel()
        job.cancel()
    }

    private companion object {
        /** Defensive upper bound for the one-shot startup scan. */
        const val RECONCILE_SCAN_CAP = 10_000
    }
}
