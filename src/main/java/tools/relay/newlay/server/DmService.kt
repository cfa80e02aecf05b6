/*
 * Handles three DM commands: opening a DM for a set of participants, adding members, and hiding a
 * DM for the sender. handle checks freshness, then dispatches by kind. Open and add-member both go
 * through openDm, which looks up a hash of the participant list inside one write transaction and
 * either reuses the matching channel or creates a new one. Side effects run only after that write
 * succeeds, and their failures are only logged. A new channel gets relay-signed creation and
 * member events plus state regeneration; a reopen or a hide republishes the sender's dm-feed
 * snapshot.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.store.IndexKeys
import tools.relay.newlay.store.Posting
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.DmDatabases
import tools.relay.newlay.store.buzz.DmStore
import tools.relay.newlay.store.group.GroupDatabases

/**
 * DM commands: open, add member, hide. Side effects are best-effort: relay-signed
 * 40099 + 44100 events and group-state regeneration on creation, a dm-feed snapshot
 * on reopen and hide.
 */
internal class DmService(
    private val identity: RelayIdentity,
    private val store: Store,
    private val groupDbs: GroupDatabases,
    private val dmDbs: DmDatabases,
    private val directory: GroupDirectory,
    private val regenerateGroupState: suspend (String) -> Unit,
    private val nowMillis: () -> Long = ::currentWallclockMillis,
) : CommandHandler {
    /**
     * handle still returns NotMine for any routed kind other than 41010, 41011 and 41012.
     */
    override fun routes(event: Event) = event.kind in BuzzKinds.DM_COMMAND_KINDS

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome {
        // Freshness is checked before any tag is parsed, so a stale command is rejected whatever
        // its content.
        if (!CommandFreshness.isFresh(event, nowSecs())) {
            return CommandOutcome.Rejected(RejectPrefix.Invalid.format("event timestamp out of range"))
        }
        return when (event.kind) {
            41010 -> handleOpen(event)
            41011 -> handleAddMember(event)
            41012 -> handleHide(event)
            else -> CommandOutcome.NotMine
        }
    }

    private suspend fun handleOpen(event: Event): CommandOutcome {
        // Other participants from p tags; the sender is added below.
        val rawPubkeys = event.tags.filter { it.size >= 2 && it[0] == "p" }.map { it[1] }
        if (rawPubkeys.isEmpty()) return reject("invalid: pubkeys must contain at least 1 other participant")
        // This limit counts raw p tags before duplicates are removed, so nine p tags naming the
        // same key are rejected.
        if (rawPubkeys.size > 8) {
            return reject("invalid: pubkeys may contain at most 8 other participants (9 total)")
        }
        // The return inside map leaves handleOpen itself, aborting on the first bad key.
        val participants = rawPubkeys.map {
            when (val decoded = decodePubkey(it)) {
                is Decoded.Ok -> decoded.pubkey
                is Decoded.Bad -> return reject(decoded.message)
            }
        }
        // Sender first, duplicates removed.
        val allParticipants = (listOf(event.pubkey) + participants).distinct()
        // This is hit when every p tag names the sender: one p tag equal to the sender leaves a
        // distinct list of size 1.
        if (allParticipants.size < 2) return reject("invalid: DM requires at least 2 participants")

        val opened = openDm(allParticipants, openerPubkey = event.pubkey)
            ?: return CommandOutcome.Rejected(RejectPrefix.Error.format("could not open DM"))
        val (channelId, created) = opened
        // created is false when an existing channel was reused and unhidden for the opener, so
        // only then is the sender's snapshot republished.
        if (created) emitCreationSideEffects(channelId, event.pubkey, allParticipants)
        else runSideEffect("dm snapshot") { publishVisibilitySnapshot(event.pubkey) }
        return CommandOutcome.okJson("{\"channel_id\":\"$channelId\",\"created\":$created}")
    }

    private suspend fun handleAddMember(event: Event): CommandOutcome {
        val rawChannelId = event.firstTagValue("h") ?: return reject("invalid: missing h tag (channel_id)")
        // A present but unparsable h tag gets its own rejection, separate from a missing one.
        val channelId = parseWorkflowUuid(rawChannelId) ?: return reject("invalid: bad channel_id format")
        val newParticipants = event.tags.filter { it.size >= 2 && it[0] == "p" }.map { it[1] }
        if (newParticipants.isEmpty()) return reject("invalid: must specify at least 1 new participant in p tags")

        // The group is fetched before the access check because checkDmAccess needs its membership
        // and managed flag.
        val group = directory.group(channelId)
        val redirect = checkDmAccess(group, channelId, event.pubkey)
        if (redirect != null) return redirect

        // Current members plus the new ones.
        val allParticipants = ArrayList(group.memberPubkeys())
        // Existing members keep their order and new keys are appended once each, so re-adding a
        // member is a no-op.
        for (hex in newParticipants) {
            when (val decoded = decodePubkey(hex)) {
                is Decoded.Ok -> if (decoded.pubkey !in allParticipants) allParticipants.add(decoded.pubkey)
                is Decoded.Bad -> return reject(decoded.message)
            }
        }
        // Cap on the resulting group, not just the new members.
        if (allParticipants.size > 9) {
            // For example, 7 current members plus 3 new distinct keys gives 10, which is rejected.
            return reject("invalid: DM supports at most 9 participants")
        }

        // The channel named in the h tag is not modified. The enlarged set is hashed and opened
        // like handleOpen, so the returned channel_id may differ from the h tag. A reuse here
        // publishes no snapshot.
        val opened = openDm(allParticipants, openerPubkey = event.pubkey)
            ?: return CommandOutcome.Rejected(RejectPrefix.Error.format("could not open DM"))
        val (newChannelId, created) = opened
        if (created) emitCreationSideEffects(newChannelId, event.pubkey, allParticipants)
        return CommandOutcome.okJson("{\"channel_id\":\"$newChannelId\"}")
    }

    private suspend fun handleHide(event: Event): CommandOutcome {
        val rawChannelId = event.firstTagValue("h") ?: return reject("invalid: missing h tag (channel_id)")
        val channelId = parseWorkflowUuid(rawChannelId) ?: return reject("invalid: bad channel_id format")
        val group = directory.group(channelId)
        val redirect = checkDmAccess(group, channelId, event.pubkey)
        if (redirect != null) return redirect

        // The hide is recorded for the sender only; other members' views of the channel are
        // unaffected.
        val result = store.execute { txn -> DmStore.hide(txn, dmDbs, event.pubkey, channelId, nowSecs()) }
        if (result is WriteResult.Failed) return CommandOutcome.Rejected(RejectPrefix.Error.format("could not hide DM"))
        // This runs only after the hide committed, so the snapshot's #h list can include this
        // channel.
        runSideEffect("dm snapshot") { publishVisibilitySnapshot(event.pubkey) }
        return CommandOutcome.Ok("{}")
    }

    /**
     * Looks up the participant hash, unhides the opener's row on a hash hit and
     * creates the channel on a miss, in one write transaction. Returns the channel id
     * and whether it was created, or null if the write failed.
     */
    private suspend fun openDm(participants: List<PubKey>, openerPubkey: PubKey): Pair<String, Boolean>? {
        // The hash and a fresh id are computed outside the transaction; the id is discarded if the
        // hash already exists.
        val hash = DmStore.participantHash(participants)
        val newChannelId = randomUuidString()
        val now = nowSecs()
        var resolved: String? = null
        var created = false
        // Results leave the block through captured vars, because execute reports only the write
        // outcome.
        val wrote = store.execute { txn ->
            val existing = DmStore.lookupByHash(txn, dmDbs, hash)
            if (existing != null) {
                DmStore.unhide(txn, dmDbs, openerPubkey, existing)
                resolved = existing
            } else {
                DmStore.createDmChannel(txn, groupDbs, dmDbs, newChannelId, participants, openerPubkey, now)
                resolved = newChannelId
                created = true
            }
        }
        if (wrote is WriteResult.Failed) return null
        // The non-null assertion relies on the block having set resolved whenever the write did
        // not fail.
        return resolved!! to created
    }

    /** Best-effort creation events + state regeneration. */
    private suspend fun emitCreationSideEffects(channelId: String, actor: PubKey, participants: List<PubKey>) {
        // This invalidation is outside runSideEffect, so it happens even if signing or storing the
        // events throws.
        directory.invalidate(channelId)
        runSideEffect("dm creation events") {
            // 40099 dm_created.
            val pArr = participants.joinToString(",") { "\"${it.hex}\"" }
            storeRelaySigned(
                40099,
                listOf(listOf("h", channelId)),
                "{\"actor\":\"${actor.hex}\",\"participants\":[$pArr],\"type\":\"dm_created\"}",
            )
            // All events and the regeneration share one try block, so a failure here skips every
            // 44100 event.
            regenerateGroupState(channelId)
            // 44100 member_added per participant.
            for (p in participants) {
                storeRelaySigned(
                    44100,
                    listOf(listOf("p", p.hex), listOf("h", channelId)),
                    "{\"actor\":\"${actor.hex}\",\"channel_id\":\"$channelId\",\"type\":\"member_added\"}",
                )
            }
        }
    }

    /**
     * Kind 30622 dm-feed snapshot for [viewer]: `#d`/`#p` = viewer, `#h` = the viewer's
     * hidden channels that are still managed and of which the viewer is still a member.
     */
    private suspend fun publishVisibilitySnapshot(viewer: PubKey) {
        // Only channels the viewer has hidden are candidates for the snapshot's h tags.
        val hidden = store.read { txn -> DmStore.listHidden(txn, dmDbs, viewer) }
        val visible = ArrayList<String>(hidden.size)
        for (channelId in hidden) {
            val group = directory.group(channelId)
            // Channels that are no longer managed, or that the viewer has left, are dropped from
            // the snapshot.
            if (group.managed && group.isMember(viewer)) visible.add(channelId)
        }
        // Sign strictly after our previous snapshot so a same-second republish still supersedes it.
        val previous = store.read { txn ->
            var ts: Long? = null
            // This reads the created_at of the first posting under the relay's own 30622 for this
            // d value; returning false stops the iteration after that one posting.
            txn.forEachDup(store.dbs.idxParam, IndexKeys.param(identity.pubkey, 30622, viewer.hex)) {
                ts = Posting.createdAt(it)
                false
            }
            ts
        }
        // If the previous snapshot is at 1000 and now is 1000, this signs at 1001. With no
        // previous snapshot it signs at the current time.
        val at = maxOf(nowSecs(), (previous ?: 0L) + 1)
        val tags = buildList {
            add(listOf("d", viewer.hex))
            add(listOf("p", viewer.hex))
            for (channelId in visible) add(listOf("h", channelId))
        }
        // The snapshot carries everything in its tags and has empty content.
        val ev = identity.signEvent(at, 30622, tags, "")
        store.storeEvent(ev)
    }

    private suspend fun storeRelaySigned(kind: Int, tags: List<List<String>>, content: String) {
        // Unlike snapshots, these events are timestamped with the plain current second.
        val ev = identity.signEvent(nowSecs(), kind, tags, content)
        store.storeEvent(ev)
    }

    /** Rejects non-members and channels that are not DMs; null means access is allowed. */
    private fun checkDmAccess(group: GroupState, channelId: String, pubkey: PubKey): CommandOutcome? {
        // Membership is checked first, so a non-member gets forbidden even when the channel is not
        // a DM.
        if (!group.isMember(pubkey)) return reject("forbidden: not a member of this DM")
        if (!isDmChannel(channelId)) {
            // A managed group without a DM record is a non-DM channel; an unmanaged one is
            // reported as not found.
            return reject(if (group.managed) "invalid: channel is not a DM" else "invalid: DM not found")
        }
        return null
    }

    /**
     * A channel counts as a DM exactly when DmStore holds a DM record for its id.
     */
    private fun isDmChannel(channelId: String): Boolean =
        store.read { txn -> DmStore.readDmChannel(txn, dmDbs, channelId) != null }

    private suspend fun runSideEffect(what: String, block: suspend () -> Unit) {
        // Any Exception from the block is logged and swallowed, so the command's outcome does not
        // depend on its side effects.
        try {
            block()
        } catch (e: Exception) {
            Log.warn("dm", "$what side effect failed: ${e.message}")
        }
    }

    private fun decodePubkey(hex: String): Decoded {
        val bytes = hex.hexToBytesStrict() ?: return Decoded.Bad("invalid: bad pubkey hex: $hex")
        // 32 bytes corresponds to 64 hex characters; any other length is rejected here.
        if (bytes.size != 32) return Decoded.Bad("invalid: pubkey must be 32 bytes: $hex")
        return Decoded.Ok(PubKey(bytes))
    }

    private fun reject(message: String): CommandOutcome = CommandOutcome.Rejected(message)

    /**
     * Integer division truncates, so 1999 ms becomes second 1.
     */
    private fun nowSecs(): Long = nowMillis() / 1000L

    /**
     * Decoded lets a caller turn a bad key straight into a rejection carrying its message.
     */
    private sealed class Decoded {
        class Bad(val message: String) : Decoded()

        class Ok(val pubkey: PubKey) : Decoded()
    }
}
