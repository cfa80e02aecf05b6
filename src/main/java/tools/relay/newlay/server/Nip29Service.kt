package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.Kinds
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.Nip29InviteDefaults
import tools.relay.newlay.policy.config.Nip29Settings
import tools.relay.newlay.store.IndexKeys
import tools.relay.newlay.store.Posting
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.group.GroupDatabases
import tools.relay.newlay.store.group.Nip29Kinds

/**
 * The NIP-29 service that makes the relay a group host.
 *
 * It ties together the [GroupDirectory] (group state, write authorization and visibility),
 * [GroupInviteStore] (closed-group invites) and [Nip29Settings]. It does two jobs:
 *
 *  * **[handle]** applies an accepted group event (create / moderate / join / leave / invite /
 *    user content), stores it and, where the group changed, regenerates the kind
 *    39000/39001/39002/39003 snapshot set for the affected group.
 *  * **[gateReq]** answers the read gate for a subscription over private groups.
 *
 * Every server-issued event (the membership facts it writes and the addressable snapshots it
 * emits) is signed by the relay's [RelayIdentity].
 *
 * @param nowMillis wall-clock millis for event timestamps and invite expiry.
 */
class Nip29Service(
    private val identity: RelayIdentity,
    private val store: Store,
    private val groupDbs: GroupDatabases,
    private val directory: GroupDirectory,
    private val settings: Nip29Settings,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    inviteDefaults: () -> Nip29InviteDefaults = {
        Nip29InviteDefaults(settings.inviteMaxUses, settings.inviteExpiryHours)
    },
    private val dmChannel: suspend (channelId: String) -> Boolean = { false },
    private val membershipNotifications: Boolean = false,
    /** Run after a group is deleted (9008), e.g. to drop the DM records of a deleted DM channel. */
    private val onGroupDeleted: suspend (groupId: String) -> Unit = {},
) {
    private val invites = GroupInviteStore(store, groupDbs, inviteDefaults)

    private val metaClockLock = Mutex()

    // Last snapshot stamp issued per group id, guarded by metaClockLock. It is never pruned and is
    // lost on restart, so after a restart stamps fall back to the wall clock.
    private val lastMetaCreatedAt = HashMap<String, Long>()

    /** This relay's identity public key. */
    val identityPubkey: PubKey get() = identity.pubkey

    /** Whether an inbound EVENT routes to the NIP-29 host path rather than the filing path. */
    fun routes(event: Event): Boolean = when {
        Nip29Kinds.isRelayMetadata(event.kind) -> true
        event.kind == 9021 -> true
        event.kind == 9022 -> true
        Nip29Kinds.isModeration(event.kind) -> true
        else -> event.firstTagValue("h") != null
    }

    /** Applies an accepted NIP-29 event and returns the OK outcome. */
    suspend fun handle(event: Event): Nip29Endpoints.Outcome {
        if (Nip29Kinds.isRelayMetadata(event.kind)) {
            return if (event.pubkey == identityPubkey) {
                storeRaw(event)
                Nip29Endpoints.Outcome.Ok("")
            } else {
                reject("restricted", "kind ${event.kind} may only be published by the relay identity")
            }
        }

        val groupId = event.firstTagValue("h")
            ?: return reject("invalid", "a group event must carry an \"h\" tag")

        val current = directory.group(groupId)
        // When the group is not managed, `current` is an empty state. The create and join kinds
        // get past this check, and so do all kinds when allowUnmanaged is on.
        if (!current.managed && !settings.allowUnmanaged && event.kind != 9007 && event.kind != 9021) {
            // Unless unmanaged groups are allowed, only a create or a join request may name
            // a group that does not exist here.
            return reject("invalid", "group $groupId does not exist on this relay")
        }

        // Archived gate: archived channels reject writes except from the relay identity or
        // an edit-metadata that unarchives the channel.
        if (current.ext?.archived == true && event.pubkey != identityPubkey) {
            // Only an explicit ["archived", "false"] tag on an edit-metadata counts as
            // unarchiving. Any other value, or a missing tag, leaves the archived gate closed.
            val isUnarchive = event.kind == 9002 &&
                event.tags.any { tag -> tag.size >= 2 && tag[0] == "archived" && tag[1] == "false" }
            if (!isUnarchive) {
                return reject("invalid", "channel is archived")
            }
        }

        // TTL validation: if the edit-metadata carries a `ttl` tag, its value must be a
        // positive integer.
        if (event.kind == 9002) {
            val ttlTag = event.tags.firstOrNull { it.firstOrNull() == "ttl" }
            val ttlValue = ttlTag?.getOrNull(1)
            // A ttl tag that is absent, or has no value or an empty value, is not checked. Only a
            // value that is present but non-numeric, or below 1, is rejected, for example "0" or
            // "abc".
            if (!ttlValue.isNullOrEmpty()) {
                val parsed = ttlValue.toIntOrNull()
                if (parsed == null || parsed < 1) {
                    return reject(
                        "invalid",
                        "invalid ttl value: $ttlValue (must be a positive integer)",
                    )
                }
            }
        }

        // Rule: late-publication window (0 = disabled).
        latePublication(event)?.let { return it }

        // Rule: previous-ref. Create, join and leave skip the minimum-count check.
        previousRefs(groupId, event)?.let { return it }
        // Kind 9007 is sent to handleModeration rather than handleJoin. With createGroup = true it
        // skips the moderator check, since no group exists yet to authorize against.
        return when (event.kind) {
            9007 -> handleModeration(groupId, event, createGroup = true)
            // Join (9021) and leave (9022) requests are user requests, not moderation actions.
            9021 -> handleJoin(groupId, current, event)
            9022 -> handleLeave(groupId, event)
            9005,
            9000,
            9001,
            9002,
            9008,
            9009,
            -> handleModeration(groupId, event, createGroup = false)
            else -> handleUserEvent(groupId, current, event)
        }
    }

    /** Handles kind 9007 (create) and the moderation actions (9000/9001/9002/9005/9008/9009). */
    private suspend fun handleModeration(groupId: String, event: Event, createGroup: Boolean): Nip29Endpoints.Outcome {
        if (createGroup) {
            // Re-read from the directory rather than using handle's `current`. A group that
            // already exists rejects create as a duplicate.
            if (directory.group(groupId).managed) {
                return reject("duplicate", "group $groupId already exists")
            }
        } else if (event.kind == 9008) {
            // Deleting a group that is not managed (already deleted) is a no-op (Ok).
            if (!directory.group(groupId).managed) {
                // This returns before the moderator check. Any pubkey gets Ok for deleting a group
                // that is already gone, and nothing is stored.
                return Nip29Endpoints.Outcome.Ok("group $groupId does not exist (already deleted)")
            }
            if (!directory.can(groupId, event.pubkey, GroupAction.MODERATE)) {
                return reject("restricted", "you are not authorized to moderate group $groupId")
            }
        } else if (!directory.can(groupId, event.pubkey, GroupAction.MODERATE)) {
            return reject("restricted", "you are not authorized to moderate group $groupId")
        }

        // The moderation event is stored and the cache dropped before the side effects, so
        // regenerateGroupState below reads state that includes this action.
        storeRaw(event)
        directory.invalidate(groupId)
        if (createGroup) {
            Log.info("server") { "group $groupId: created by ${event.pubkey.hex.take(8)}" }
        }

        // Side effects per kind, then regenerate the metadata snapshots.
        when (event.kind) {
            9009 -> {
                event.firstTagValue("code")?.let { invites.create(groupId, it, event) }
            }
            9005 -> {
                // Removes every event referenced by an `e` tag that belongs to this group.
                val targets = event.tags
                    .filter { tag -> tag.size >= 2 && tag[0] == "e" }
                    .mapNotNull { tag -> EventId.parse(tag[1]) }
                if (targets.isNotEmpty()) {
                    // Only ids carrying this group's `h` tag are removed. A 9005 cannot delete
                    // events from other groups or untagged events through this group.
                    val groupEvents = groupEventIds(groupId)
                    for (id in targets) {
                        if (id in groupEvents) {
                            store.removeEventForModeration(id)
                        }
                    }
                }
            }
            9008 -> {
                // Delete the group outright: purge every stored event of the group, including
                // the relay-signed snapshot kinds.
                val purged = purgeGroupFootprint(groupId)
                directory.invalidate(groupId)
                onGroupDeleted(groupId)
                Log.info("server") { "group $groupId: deleted ($purged events purged)" }
                // Returns early: a deleted group gets no snapshot regeneration and no membership
                // notices.
                return Nip29Endpoints.Outcome.Ok("")
            }
            else -> {}
        }

        regenerateGroupState(groupId)

        // Membership notices for the affected pubkeys (gated inside notifyMembership).
        when (event.kind) {
            9007 -> notifyMembership(groupId, event.pubkey, event.pubkey, added = true)
            9000 -> for (target in taggedPubkeys(event)) {
                notifyMembership(groupId, target, event.pubkey, added = true)
            }
            9001 -> for (target in taggedPubkeys(event)) {
                notifyMembership(groupId, target, event.pubkey, added = false)
            }
            // An unarchiving metadata edit notifies every current member.
            9002 -> if (
                event.tags.any { it.size >= 2 && it[0] == "archived" && it[1] == "false" }
            ) {
                for (member in directory.group(groupId).memberPubkeys()) {
                    notifyMembership(groupId, member, event.pubkey, added = true)
                }
            }
        }
        return Nip29Endpoints.Outcome.Ok("")
    }

    /** Handles a join request: admit if permitted, else hold it (or redeem an invite). */
    private suspend fun handleJoin(groupId: String, state: GroupState, event: Event): Nip29Endpoints.Outcome {
        if (state.isMember(event.pubkey)) {
            return Nip29Endpoints.Outcome.Duplicate("duplicate: you are already a member of this group")
        }
        val admit = when {
            // For an open group every join is admitted. For a closed group, admission needs a
            // `code` tag that redeems at the current time. If the tag is missing or redemption
            // fails, the request is held.
            !state.closed -> true
            else -> event.firstTagValue("code")?.let { invites.redeem(groupId, it, nowSecs()) } ?: false
        }
        if (!admit) {
            // Held pending moderator approval.
            storeRaw(event)
            Log.info("server") { "group $groupId: held join request from ${event.pubkey.hex.take(8)} (awaiting approval)" }
            return Nip29Endpoints.Outcome.Ok("request received; a moderator must approve your join")
        }
        // An empty roles list makes this a plain member. Regeneration then reports the role as
        // "member" in 39002.
        emitPutUser(groupId, event.pubkey, emptyList())
        directory.invalidate(groupId)
        regenerateGroupState(groupId)
        notifyMembership(groupId, event.pubkey, event.pubkey, added = true)
        return Nip29Endpoints.Outcome.Ok("")
    }

    /** Handles a leave request (9022) by removing the requester from the group. */
    private suspend fun handleLeave(groupId: String, event: Event): Nip29Endpoints.Outcome {
        // The remove fact is written even if the requester is not a member, so a leave never
        // fails.
        emitRemoveUser(groupId, event.pubkey)
        directory.invalidate(groupId)
        regenerateGroupState(groupId)
        notifyMembership(groupId, event.pubkey, event.pubkey, added = false)
        return Nip29Endpoints.Outcome.Ok("")
    }

    /** Handles a normal authored event in a group (message, thread, or reply). */
    private suspend fun handleUserEvent(groupId: String, state: GroupState, event: Event): Nip29Endpoints.Outcome {
        // A group that is not restricted lets non-members write. Membership is checked live here,
        // not against the `state` snapshot.
        if (state.restricted && !directory.isMember(groupId, event.pubkey)) {
            return reject("restricted", "only members may write to group $groupId")
        }
        // Ephemeral events are not stored.
        if (Kinds.isEphemeral(event.kind)) {
            // Returns before storeRaw, so an ephemeral group event is never persisted. The caller
            // receives Ephemeral instead of Ok.
            return Nip29Endpoints.Outcome.Ephemeral
        }
        storeRaw(event)
        return Nip29Endpoints.Outcome.Ok("")
    }

    /**
     * Rejects an event already older than the group's late-publication window
     * ([Nip29Settings.latePublicationWindowSecs]). 0 disables it.
     */
    private fun latePublication(event: Event): Nip29Endpoints.Outcome? {
        if (settings.latePublicationWindowSecs <= 0) return null
        val nowSecs = nowMillis() / 1000
        // Example: with a window of 3600 and now at 10000, an event at createdAt 6399 is rejected
        // and one at 6400 passes. Events in the future are never rejected here.
        if (event.createdAt < nowSecs - settings.latePublicationWindowSecs) {
            return reject("invalid", "late publication: event is older than the group's window")
        }
        return null
    }

    /**
     * Applies the previous-refs rule: a non-exempt event must carry at least
     * [Nip29Settings.minPreviousRefs] `previous` refs (when required), and — unless fork
     * acceptance is on — every ref must be an event this host has seen in the group.
     * Returns null when the event passes.
     */
    private suspend fun previousRefs(groupId: String, event: Event): Nip29Endpoints.Outcome? {
        // Only the first `previous` tag counts, and its values after the tag name are the refs. If
        // there is no such tag, the list is empty, which fails any positive minPreviousRefs for a
        // non-exempt kind.
        val previous = event.tags.firstOrNull { it.firstOrNull() == "previous" }?.drop(1).orEmpty()
        val exempt = event.kind == 9007
            || event.kind == 9021
            || event.kind == 9022
        // The minimum count applies only while requirePrevious is on. The seen-before check below
        // still runs without it, unless acceptForks is on.
        if (settings.requirePrevious && !exempt && previous.size < settings.minPreviousRefs) {
            return reject("invalid", "at least ${settings.minPreviousRefs} previous refs are required")
        }
        // With forks accepted, refs are never looked up, so a ref to an unknown event passes.
        if (settings.acceptForks) return null
        for (id in previous) {
            if (!directory.previousSeen(groupId, id)) {
                return reject("invalid", "previous ref $id not found in this relay's timeline")
            }
        }
        return null
    }

    /**
     * Regenerates the addressable NIP-29 snapshot events for [groupId] from the stored
     * state — metadata (39000), admins (39001), members (39002), roles (39003) — signed by
     * the relay identity.
     *
     * For a DM channel (as reported by [dmChannel]) the 39000 metadata carries the name,
     * `private`, `hidden`, a `p` tag per member, `closed` and `["t", "dm"]`, and no 39003
     * roles snapshot is emitted.
     */
    suspend fun regenerateGroupState(groupId: String) {
        val state = directory.group(groupId)
        // A group with no stored metadata emits no snapshots at all.
        val meta = state.meta ?: return
        // One stamp is shared by all snapshot kinds of this pass, so 39000 to 39003 from the same
        // regeneration carry the same created_at.
        val createdAt = metaClock(groupId)
        val isDmChannel = dmChannel(groupId)

        val metadataTags = buildList {
            add(listOf("d", groupId))
            // A DM channel always advertises private, hidden and closed, whatever its flags are.
            // Its name is added even when empty.
            if (isDmChannel) {
                add(listOf("name", meta.name))
                add(listOf("private"))
                add(listOf("hidden"))
                for ((pubkey, _) in state.membersWithRoles()) {
                    add(listOf("p", pubkey.hex))
                }
                add(listOf("closed"))
                add(listOf("t", "dm"))
            } else {
                if (meta.name.isNotEmpty()) add(listOf("name", meta.name))
                if (meta.about.isNotEmpty()) add(listOf("about", meta.about))
                if (meta.picture.isNotEmpty()) add(listOf("picture", meta.picture))
                // Flag bits: 1 is private, 2 closed, 4 restricted and 8 hidden. For example, flags
                // = 6 yields closed and restricted.
                if (meta.flags and 1 != 0) add(listOf("private"))
                if (meta.flags and 2 != 0) add(listOf("closed"))
                if (meta.flags and 4 != 0) add(listOf("restricted"))
                if (meta.flags and 8 != 0) add(listOf("hidden"))
                meta.supportedKinds?.let { kinds ->
                    add(listOf("supported_kinds") + kinds.map(Int::toString))
                }
                // Channel extensions: type is always present; archived/ttl only when set.
                state.ext?.let { ext ->
                    add(listOf("t", ext.channelType))
                    if (ext.archived) add(listOf("archived", "true"))
                    ext.ttlSeconds?.let { add(listOf("ttl", it.toString())) }
                    ext.ttlDeadlineSecs?.let { add(listOf("ttl_deadline", formatRfc3339Utc(it))) }
                }
            }
        }
        signAndStore(39000, metadataTags, createdAt)

        val admins = buildList {
            add(listOf("d", groupId))
            for ((pubkey, roles) in state.admins()) add(listOf("p", pubkey.hex) + roles)
        }
        signAndStore(39001, admins, createdAt)

        val members = buildList {
            add(listOf("d", groupId))
            for ((pubkey, roles) in state.membersWithRoles()) {
                // Only the first role is reported in 39002. A member with no roles is listed as
                // "member".
                val role = roles.firstOrNull() ?: "member"
                add(listOf("p", pubkey.hex, "", role))
            }
        }
        signAndStore(39002, members, createdAt)

        if (isDmChannel) {
            // DM channels get no roles snapshot.
            return
        }

        val roles = buildList {
            add(listOf("d", groupId))
            for (role in meta.supportedRoles) {
                add(listOf("role", role))
            }
        }
        signAndStore(39003, roles, createdAt)
    }

    /** Signs an event of [kind] with [tags] at [createdAt] and stores it. */
    private suspend fun signAndStore(kind: Int, tags: List<List<String>>, createdAt: Long) {
        val event = identity.signEvent(createdAt, kind, tags, "")
        store.storeEvent(event)
    }

    /**
     * When [membershipNotifications] is on, signs and stores a kind 44100 (added) / 44101
     * (removed) membership notice. The `p` tag is the affected user, the `h` tag scopes it to
     * the channel, and the content is the JSON `{ actor, channel_id, type }`.
     */
    private suspend fun notifyMembership(groupId: String, target: PubKey, actor: PubKey, added: Boolean) {
        if (!membershipNotifications) return
        val kind = if (added) 44100
                   else       44101
        val type = if (added) "member_added" else "member_removed"
        val tags = listOf(
            listOf("p", target.hex),
            listOf("h", groupId),
        )
        val content = buildJsonObject {
            put("actor", actor.hex)
            put("channel_id", groupId)
            put("type", type)
        }.toString()
        val event = identity.signEvent(nowSecs(), kind, tags, content)
        store.storeEvent(event)
    }

    /** The pubkeys of all `p` tags on [event]. */
    private fun taggedPubkeys(event: Event): List<PubKey> =
        event.tags.filter { it.size >= 2 && it[0] == "p" }.mapNotNull { PubKey.parse(it[1]) }

    /** Signs and stores a put-user (9000) fact for [pubkey] with [roles] in [groupId]. */
    private suspend fun emitPutUser(groupId: String, pubkey: PubKey, roles: List<String>) {
        val tags = listOf(listOf("h", groupId), listOf("p", pubkey.hex) + roles)
        storeRaw(identity.signEvent(nowSecs(), 9000, tags, ""))
    }

    /** Signs and stores a remove-user (9001) fact removing [pubkey] from [groupId]. */
    private suspend fun emitRemoveUser(groupId: String, pubkey: PubKey) {
        val tags = listOf(listOf("h", groupId), listOf("p", pubkey.hex))
        storeRaw(identity.signEvent(nowSecs(), 9001, tags, ""))
    }

    /** Stores [event] verbatim (already-signed user events included). */
    private suspend fun storeRaw(event: Event) {
        store.storeEvent(event)
    }

    /**
     * Removes every stored event belonging to [groupId] — the finish line for a delete-group
     * (9008). The footprint is found two ways: through the tag index, events carrying
     * `["h", groupId]`, and through the parameterized index, the relay-signed
     * [Nip29Kinds.RELAY_METADATA] kinds whose key is this host's pubkey + `d` = [groupId].
     * The delete-group event itself carries the `h` tag and is removed too.
     *
     * @return the number of events purged.
     */
    private suspend fun purgeGroupFootprint(groupId: String): Int {
        // A LinkedHashSet merges an id found in both indexes into one entry, so the purge count
        // does not double up.
        val ids = LinkedHashSet<EventId>()
        store.read { txn ->
            txn.forEachDup(store.dbs.idxTag, IndexKeys.tag('h', groupId)) { posting ->
                ids.add(Posting.id(posting))
                true
            }
            for (kind in Nip29Kinds.RELAY_METADATA) {
                // Keyed by this relay's own pubkey, so only snapshots signed by this host are
                // purged. Copies signed by another key are kept.
                txn.forEachDup(store.dbs.idxParam, IndexKeys.param(identity.pubkey, kind, groupId)) { posting ->
                    ids.add(Posting.id(posting))
                    true
                }
            }
        }
        return store.removeEventsForModeration(ids)
    }

    /** The ids of stored events carrying `["h", groupId]`. */
    private suspend fun groupEventIds(groupId: String): Set<EventId> {
        val ids = HashSet<EventId>()
        store.read { txn ->
            txn.forEachDup(store.dbs.idxTag, IndexKeys.tag('h', groupId)) { posting ->
                ids.add(Posting.id(posting))
                true
            }
        }
        return ids
    }

    /**
     * A snapshot timestamp that is strictly monotonic per group: the largest of [nowSecs]
     * and one past the last issued stamp, so two regenerations never share a second.
     * Kept in memory only.
     */
    private suspend fun metaClock(groupId: String): Long = metaClockLock.withLock {
        val now = nowSecs()
        // Long.MIN_VALUE + 1 stands in for "never issued", so the first call returns now. Later
        // calls return at least last + 1: two regenerations at now = 1000 get 1000 and then 1001,
        // even if the wall clock stalls or steps back.
        val issued = maxOf(now, (lastMetaCreatedAt[groupId] ?: Long.MIN_VALUE) + 1)
        lastMetaCreatedAt[groupId] = issued
        issued
    }

    private fun nowSecs(): Long = nowMillis() / 1000

    /**
     * The REQ gate: closes a subscription that explicitly names (via `#h`) a private group
     * the caller is not a member of, and otherwise returns a live delivery predicate.
     *
     * The predicate checks each event against [GroupDirectory.visibleTo], keyed by the `d`
     * tag for relay-metadata kinds and by the `h` tag otherwise; events with neither pass.
     */
    suspend fun gateReq(filters: List<Filter>, authedPubkeys: Set<PubKey>): Nip29Endpoints.ReqGate {
        // Reject an explicit `#h` subscription to a private group the caller is not a member
        // of, so the REQ yields a CLOSED with a reason.
        for (filter in filters) {
            // Filters with no `#h` constraint are not closed here. They fall through to the
            // per-event predicate.
            val groups = filter.tags?.get('h') ?: continue
            for (groupId in groups) {
                val group = directory.group(groupId)
                // The relay identity counts as a member of every group, via anyMember.
                if (group.private && !anyMember(group, authedPubkeys)) {
                    val message = if (authedPubkeys.isEmpty()) {
                        "auth-required: authenticate as a member to read private group $groupId"
                    } else {
                        "restricted: you are not a member of private group $groupId"
                    }
                    return Nip29Endpoints.ReqGate.Closed(message)
                }
            }
        }

        // Live-delivery predicate over a snapshot of the authenticated pubkeys.
        val authed = authedPubkeys.toSet()
        val deliver: (Event) -> Boolean = { event ->
            val groupId = if (Nip29Kinds.isRelayMetadata(event.kind)) event.dTag
            else event.firstTagValue("h")
            groupId?.let { directory.visibleTo(it, event.kind, authed) } ?: true
        }
        return Nip29Endpoints.ReqGate.Allowed(deliver)
    }

    /** Whether any of [g]'s members is among [pubkeys] (the relay identity always counts). */
    private fun anyMember(g: GroupState, pubkeys: Set<PubKey>): Boolean =
        identityPubkey in pubkeys || pubkeys.any { g.isMember(it) }

    /** Re-derives and emits every stored group's metadata snapshots. */
    suspend fun reconcile() {
        // Snapshot the stored group ids first; the per-group regeneration, which writes to
        // the store, then runs outside this read txn.
        val groupIds = store.read { txn ->
            buildList {
                // Returning true keeps the iteration going through every group key.
                txn.forEachFrom(groupDbs.groupMeta) { groupId, _ ->
                    add(groupId.decodeToString())
                    true
                }
            }
        }
        for (groupId in groupIds) {
            // The cache is dropped first so regeneration rebuilds from stored state rather than
            // from a stale entry.
            directory.invalidate(groupId)
            regenerateGroupState(groupId)
        }
    }

    private fun reject(prefix: String, message: String): Nip29Endpoints.Outcome.Rejected =
        Nip29Endpoints.Outcome.Rejected("$prefix: $message")
}
