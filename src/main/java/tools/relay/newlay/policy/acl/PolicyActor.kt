/*
 * Serializes every access-control and runtime-settings change through one coroutine that owns an
 * in-memory cache of per-pubkey assignments, event statuses, blocked IPs, allowed kinds, relay
 * metadata, tiers and settings. Construction loads stored state, layers the config file's
 * assignments and tier rules on top, publishes a first snapshot, then launches a loop that
 * persists the config delta and handles queued commands one at a time. Each public suspend
 * function wraps a command with a reply deferred, queues it and awaits that reply. Writes go
 * through mutate, which persists first, applies in memory, then swaps a rebuilt AclSnapshot into
 * the holder. After that, propagation hears which pubkeys or policies changed.
 */
package tools.relay.newlay.policy.acl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.policy.AclSnapshot
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.RuntimeSettings
import tools.relay.newlay.policy.RuntimeSettingsHolder
import tools.relay.newlay.policy.Tier
import tools.relay.newlay.policy.TierHolder
import tools.relay.newlay.policy.config.AclRule
import tools.relay.newlay.policy.config.RelayConfig

/**
 * Owns the mutable ACL state; the maps below are plain, unsynchronized collections touched only
 * during construction and inside the single loop coroutine. With ruleLoader null, recompute
 * returns early, so acl rules never assign anyone. The tier and settings holders may be shared
 * with other components; they only receive whole replacement values through swap.
 */
class PolicyActor(
    private val persistence: AclPersistence,
    private val config: RelayConfig,
    private val holder: AclSnapshotHolder,
    private val propagation: AclPropagation = AclPropagation.None,
    private val ruleLoader: RuleListLoader? = null,
    /**
     * The shared tier registry. When null, constructed here from the config tiers.
     */
    tierHolder: TierHolder? = null,
    /**
     * The shared runtime-settings holder. When null, constructed here from the config's
     * runtime settings.
     */
    runtimeSettings: RuntimeSettingsHolder? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Duplicate rule ids in the config collapse to one entry, and associateBy keeps the last one
     * listed.
     */
    private val rulesById: Map<String, AclRule> = config.aclRules.associateBy { it.id }

    /** Cached assignments per pubkey, keyed by source. */
    private val assignments: HashMap<PubKey, HashMap<AclSource, AclAssignment>> = HashMap()

    /**
     * Holds both explicit bans (banned = true) and explicit allows (banned = false) per event id;
     * only banned entries reach the snapshot.
     */
    private val eventStatuses: HashMap<EventId, EventStatus> = HashMap()

    /** IP → optional reason. */
    private val blockedIps: HashMap<String, String?> = HashMap()
    /**
     * Kinds explicitly allowed at runtime, each checked to lie in 0..65535 before insertion.
     */
    private val allowedKinds: HashSet<Int> = HashSet()

    /**
     * Replaced wholesale by meta.with for each field set, so the snapshot always carries an
     * immutable value.
     */
    private var meta: RelayMeta = RelayMeta()

    /** Config-file tier definitions; runtime tiers shadow these by name. */
    private val configTiers: List<Tier> = config.toTiers()
    /**
     * Used to tell config-defined tiers from runtime-only ones when shadowing, creating, editing
     * and deleting tiers.
     */
    private val configTierNames: Set<String> = configTiers.map { it.name }.toSet()

    /** Runtime-created tiers, in insertion order. */
    private val runtimeTiers: LinkedHashMap<String, Tier> = LinkedHashMap()

    /**
     * Republished with effectiveTiers() after every change to runtimeTiers, so readers see the
     * merged config and runtime list.
     */
    private val tierHolder: TierHolder = tierHolder ?: TierHolder(configTiers)

    /** Runtime settings from the config, plus the stored patch applied on top of them. */
    private val settingsBase: RuntimeSettings = RuntimeSettings.fromConfig(config)
    /**
     * Cumulative stored override; the effective settings are always
     * settingsPatch.applyTo(settingsBase), never a mutated settingsBase.
     */
    private var settingsPatch: RuntimeSettingsPatch = RuntimeSettingsPatch()
    /**
     * Swapped only in init and in handlePatchSettings, each time with a value derived from the
     * current patch.
     */
    private val settingsHolder: RuntimeSettingsHolder = runtimeSettings ?: RuntimeSettingsHolder(settingsBase)

    /** Rule source tag → pubkeys assigned by that rule (for diffing). */
    private val sourceMembers: HashMap<String, HashSet<PubKey>> = HashMap()

    /** Per-rule freshness high-water mark (list `created_at`). */
    private val ruleHighWater: HashMap<String, Long> = HashMap()

    /**
     * Capacity Int.MAX_VALUE makes the channel unlimited, so trySend never suspends or fails while
     * open. Commands still buffered when the channel is cancelled are dropped, and each is failed
     * here so its awaiting caller does not hang.
     */
    private val commands: Channel<AclCommand> = Channel(Int.MAX_VALUE, onUndeliveredElement = { cmd ->
        cmd.fail(IllegalStateException("policy actor is closed"))
    })

    /**
     * SupervisorJob keeps the scope from being torn down by a failing child, and close() cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Runs on the constructing thread before the loop exists, so it may touch the maps directly
     * without racing the actor.
     */
    init {
        // Hydrate the cache from persistence, then apply the config layer.
        val state = persistence.loadAll()
        // CONFIG-source entries are skipped here because the config file, not storage, is
        // authoritative for that layer; they are rebuilt below.
        for ((pk, list) in state.assignments) {
            for (assignment in list) if (assignment.source != AclSource.CONFIG) {
                assignments.getOrPut(pk) { HashMap() }[assignment.source] = assignment
            }
        }
        // Stored event statuses, IP blocks, kinds, metadata and rule-membership sets are restored
        // as-is, with no revalidation.
        eventStatuses.putAll(state.eventStatuses)
        blockedIps.putAll(state.blockedIps)
        allowedKinds.addAll(state.allowedKinds)
        meta = state.meta
        // Copies each stored member collection into a fresh HashSet, because recompute mutates
        // these sets in place.
        for ((ruleId, members) in state.sourceMembers) sourceMembers[ruleId] = HashSet(members)

        // Stored runtime tiers replace the config definition of the same name; admin-granting
        // config tiers must keep can_admin or management locks out.
        val resetToken = config.resetRuntimeTiers
        // The reset fires once per new token value. A token differing from the stored one arms it,
        // PutTierResetToken records it, and the next start with the same config sees them equal
        // and does nothing.
        val resetArmed = resetToken != null && resetToken != state.tierResetToken
        val configTierCommands = mutableListOf<AclMutation>()
        // The !! holds because resetArmed is only true when resetToken is non-null.
        if (resetArmed) configTierCommands.add(AclMutation.PutTierResetToken(resetToken!!))
        // Config tiers granting NIP-86 admin; a runtime tier shadowing one of these must keep
        // canAdmin = true.
        val configAdminTiers = configTiers.filter { it.profile.canAdmin == true }.map { it.name }.toSet()
        // Walks the stored runtime tiers, in the order persistence returns them, into
        // runtimeTiers, which then fixes the order of runtime-only tiers in effectiveTiers().
        for ((name, stored) in state.runtimeTiers) {
            var tier = stored
            // On an armed reset, a runtime tier that shadows a config tier is dropped in memory
            // and a RemoveTier is queued, so the config definition takes effect again.
            // Runtime-only tiers survive the reset.
            if (resetArmed && name in configTierNames) {
                Log.warn("acl", "reset_runtime_tiers: dropping runtime tier \"$name\" (shadowed the config tier)")
                configTierCommands.add(AclMutation.RemoveTier(name))
                continue
            }
            if (resetArmed) Log.info("acl") { "reset_runtime_tiers: retaining custom runtime tier \"$name\"" }
            // A stored shadow of a config admin tier with canAdmin false or null is repaired in
            // memory and re-persisted. Otherwise the operator could lose NIP-86 access after a
            // restart.
            if (name in configAdminTiers && tier.profile.canAdmin != true) {
                Log.warn("acl", "runtime tier \"$name\" shadows a config admin tier without can_admin; forcing can_admin back on")
                tier = tier.copy(profile = tier.profile.copy(canAdmin = true))
                configTierCommands.add(AclMutation.PutTier(tier))
            }
            runtimeTiers[name] = tier
        }
        // Tiers are published before the settings and the ACL snapshot, and buildSnapshot reads
        // the same effectiveTiers() list.
        this.tierHolder.swap(effectiveTiers())
        settingsPatch = state.runtimeSettings
        // Applies the stored patch over the config-derived base. Unlike handlePatchSettings, the
        // merged result is not bound-checked here.
        settingsHolder.swap(settingsPatch.applyTo(settingsBase))

        // Config layer: diff the file's assignments against what's cached and persist the
        // delta (and drop vanished entries) so the cache's config layer matches exactly.
        val configCommands = mutableListOf<AclMutation>()
        // Stored CONFIG entries by pubkey, used only to diff against the config file. Each pubkey
        // contributes its first CONFIG entry, if any.
        val cachedConfig = HashMap<PubKey, AclAssignment>()
        for ((pk, list) in state.assignments) list.firstOrNull { it.source == AclSource.CONFIG }?.let { cachedConfig[pk] = it }
        // Every config assignment goes into the in-memory cache, but only changed ones are
        // written. For example, a config entry giving a pubkey tier T against a stored CONFIG
        // entry with the same tier and null reason is equal, so nothing is written; a stored entry
        // with another tier triggers a PutAssignment.
        for ((pkStr, tier) in config.assignments) {
            val a = AclAssignment(AclSource.CONFIG, tier, null)
            assignments.getOrPut(pkStr) { HashMap() }[AclSource.CONFIG] = a
            if (cachedConfig[pkStr] != a) configCommands.add(AclMutation.PutAssignment(pkStr, a))
        }
        for (pkStr in cachedConfig.keys) if (pkStr !in config.assignments) {
            configCommands.add(AclMutation.RemoveAssignment(pkStr, AclSource.CONFIG))
        }
        // Tier repairs and reset writes are queued after the assignment delta, so they are
        // persisted in that order within one apply call.
        configCommands.addAll(configTierCommands)
        // Published synchronously, so the holder reflects stored plus config state as soon as the
        // constructor returns, even before the loop starts.
        holder.swap(buildSnapshot())

        // Persist the config-layer delta, then serve commands one at a time.
        scope.launch {
            // The delta is written inside the loop coroutine before any command is handled, so
            // config-layer writes always reach persistence ahead of command writes.
            if (configCommands.isNotEmpty()) try {
                persistence.apply(configCommands)
            } catch (e: Exception) {
                // Cancellation from close() during startup is rethrown so the coroutine stops.
                // Other failures are only logged, and the next start recomputes the delta from
                // stored state.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.warn("acl", "failed to persist the config-layer delta: ${e.message}")
            }
            // Iterating the channel handles commands strictly one at a time in arrival order, and
            // the loop ends when the channel is closed or cancelled.
            for (cmd in commands) handle(cmd)
        }
    }

    /**
     * Cancelling the channel first fails every still-queued command through onUndeliveredElement.
     * Cancelling the scope then stops the loop, and later submit calls fail at trySend.
     */
    fun close() {
        commands.cancel()
        scope.cancel()
    }

    // Typed calls: each suspends until the actor has handled the command.

    suspend fun banPubkey(pubkey: PubKey, reason: String? = null) = submit(AclCommand.BanPubkey(pubkey, reason)) { it.reply }
    suspend fun unbanPubkey(pubkey: PubKey) = submit(AclCommand.UnbanPubkey(pubkey)) { it.reply }
    suspend fun allowPubkey(pubkey: PubKey, reason: String? = null) = submit(AclCommand.AllowPubkey(pubkey, reason)) { it.reply }
    suspend fun unallowPubkey(pubkey: PubKey) = submit(AclCommand.UnallowPubkey(pubkey)) { it.reply }
    suspend fun assignTier(pubkey: PubKey, tier: String, source: AclSource, reason: String? = null) = submit(AclCommand.AssignTier(pubkey, tier, source, reason)) { it.reply }
    suspend fun unassignTier(pubkey: PubKey, source: AclSource) = submit(AclCommand.UnassignTier(pubkey, source)) { it.reply }
    suspend fun recomputeRule(ruleId: String, listCreatedAt: Long) = submit(AclCommand.RecomputeRule(ruleId, listCreatedAt)) { it.reply }
    suspend fun banEvent(id: EventId, reason: String? = null) = submit(AclCommand.BanEvent(id, reason)) { it.reply }
    suspend fun allowEvent(id: EventId, reason: String? = null) = submit(AclCommand.AllowEvent(id, reason)) { it.reply }
    suspend fun blockIp(ip: String, reason: String? = null) = submit(AclCommand.BlockIp(ip, reason)) { it.reply }
    suspend fun unblockIp(ip: String) = submit(AclCommand.UnblockIp(ip)) { it.reply }
    suspend fun allowKind(kind: Int) = submit(AclCommand.AllowKind(kind)) { it.reply }
    suspend fun disallowKind(kind: Int) = submit(AclCommand.DisallowKind(kind)) { it.reply }
    suspend fun setRelayMeta(field: MetaField, value: String) = submit(AclCommand.SetRelayMeta(field, value)) { it.reply }

    /**
     * List replies are sorted by hex key, id or IP, so repeated calls give a stable order
     * regardless of hash-map iteration.
     */
    suspend fun listBannedPubkeys(): List<PubkeyEntry> = submit(AclCommand.ListBannedPubkeys()) { it.reply }
    suspend fun listAllowedPubkeys(): List<PubkeyEntry> = submit(AclCommand.ListAllowedPubkeys()) { it.reply }
    suspend fun listBannedEvents(): List<EventEntry> = submit(AclCommand.ListBannedEvents()) { it.reply }
    suspend fun listAllowedKinds(): List<Int> = submit(AclCommand.ListAllowedKinds()) { it.reply }
    suspend fun listBlockedIps(): List<IpEntry> = submit(AclCommand.ListBlockedIps()) { it.reply }
    suspend fun listPubkeysBySource(source: AclSource): List<PubKey> = submit(AclCommand.ListPubkeysBySource(source)) { it.reply }

    // NIP-86 live tier management.
    /** `createtier` — add a NEW runtime tier; the name must not exist anywhere. */
    suspend fun createTier(tier: Tier) = submit(AclCommand.PutTier(tier, mustExist = false, mustBeNew = true)) { it.reply }
    /** `edittier` — replace an existing tier's definition; it must already exist. */
    suspend fun editTier(tier: Tier) = submit(AclCommand.PutTier(tier, mustExist = true, mustBeNew = false)) { it.reply }
    /**
     * Refused, with the reason from tierIsDeletable, for built-in, default, config-defined,
     * assigned or rule-targeted tiers.
     */
    suspend fun deleteTier(name: String) = submit(AclCommand.DeleteTier(name)) { it.reply }
    suspend fun listTiers(): List<Tier> = submit(AclCommand.ListTiers()) { it.reply }

    // Admin inquiries, answered from the cache.
    suspend fun listAdminAssignments(): List<AssignmentEntry> = submit(AclCommand.ListAssignments()) { it.reply }
    /**
     * Matches on the single assignment with the lowest source.priority per pubkey, not on every
     * assignment the pubkey holds.
     */
    suspend fun listPubkeysByTier(tier: String): List<PubKey> = submit(AclCommand.ListPubkeysByTier(tier)) { it.reply }

    // Runtime settings; all writes serialize through the actor.
    suspend fun patchRuntimeSettings(patch: RuntimeSettingsPatch) = submit(AclCommand.PatchRuntimeSettings(patch)) { it.reply }
    suspend fun getRuntimeSettings(): RuntimeSettings = submit(AclCommand.GetRuntimeSettings()) { it.reply }

    /**
     * The type parameter C lets the reply selector read the concrete command's deferred without a
     * cast.
     */
    private suspend fun <C : AclCommand, T> submit(cmd: C, reply: (C) -> CompletableDeferred<T>): T {
        // On an unlimited channel, trySend fails only once it is closed or cancelled. In that case
        // this throws at once instead of leaving the caller waiting on a reply that will never
        // come.
        if (commands.trySend(cmd).isFailure) throw IllegalStateException("policy actor is closed")
        // Cancelling the caller only abandons this await; the queued command still runs in the
        // loop.
        return reply(cmd).await()
    }

    // ─── the actor loop ────────────────────────────────────────────────────────

    private suspend fun handle(cmd: AclCommand) {
        // Validation uses require and check helpers that throw, and the catch below turns any
        // throw into a failed reply for that command only.
        try {
            when (cmd) {
                is AclCommand.BanPubkey -> {
                    // The ban lives in its own BAN slot beside the pubkey's other sources.
                    // Unbanning therefore removes only that slot, and any admin, config, NIP-43 or
                    // rule tier applies again.
                    putAssignment(cmd.pubkey, AclAssignment(AclSource.BAN, "banned", checkReason(cmd.reason)))
                    cmd.reply.complete(Unit)
                }
                is AclCommand.UnbanPubkey -> {
                    removeAssignment(cmd.pubkey, AclSource.BAN)
                    cmd.reply.complete(Unit)
                }
                is AclCommand.AllowPubkey -> {
                    // Writes tier "allowed" into the ADMIN slot, overwriting any other admin tier
                    // the pubkey held there.
                    putAssignment(cmd.pubkey, AclAssignment(AclSource.ADMIN, "allowed", checkReason(cmd.reason)))
                    cmd.reply.complete(Unit)
                }
                is AclCommand.UnallowPubkey -> {
                    // Idempotent — only removes a standalone `allowed` admin entry; other admin
                    // tiers (arbitrary operator tiers) are left intact.
                    val current = assignments[cmd.pubkey]?.get(AclSource.ADMIN)
                    // Removes the ADMIN slot only when it holds exactly "allowed", so unallowing a
                    // pubkey with another admin tier leaves that tier alone, and a missing entry
                    // is a no-op.
                    if (current?.tier == "allowed") removeAssignment(cmd.pubkey, AclSource.ADMIN)
                    cmd.reply.complete(Unit)
                }
                is AclCommand.AssignTier -> {
                    // CONFIG is reserved for the config file, which init reconciles on every
                    // start, so commands may neither set nor clear it.
                    require(cmd.source != AclSource.CONFIG) { "config assignments only come from the config file" }
                    // The name must be a config or runtime tier at the time of the call; later
                    // tier deletion is blocked while assignments reference it.
                    require(cmd.tier in effectiveTierNames()) { "unknown tier \"${cmd.tier}\"" }
                    putAssignment(cmd.pubkey, AclAssignment(cmd.source, cmd.tier, checkReason(cmd.reason)))
                    cmd.reply.complete(Unit)
                }
                is AclCommand.UnassignTier -> {
                    require(cmd.source != AclSource.CONFIG) { "config assignments only come from the config file" }
                    // A missing source slot makes removeAssignment return early, so unassigning is
                    // idempotent.
                    removeAssignment(cmd.pubkey, cmd.source)
                    cmd.reply.complete(Unit)
                }
                is AclCommand.RecomputeRule -> {
                    // Completes normally even when recompute returns early for an unknown rule, a
                    // missing loader or a stale list.
                    recompute(cmd.ruleId, cmd.listCreatedAt)
                    cmd.reply.complete(Unit)
                }
                is AclCommand.BanEvent -> {
                    val status = EventStatus(banned = true, reason = checkReason(cmd.reason))
                    // One status per event id, so a later allow overwrites an earlier ban and
                    // drops the event from the banned list.
                    mutate(listOf(AclMutation.PutEventStatus(cmd.id, status))) { eventStatuses[cmd.id] = status }
                    cmd.reply.complete(Unit)
                }
                is AclCommand.AllowEvent -> {
                    val status = EventStatus(banned = false, reason = checkReason(cmd.reason))
                    mutate(listOf(AclMutation.PutEventStatus(cmd.id, status))) { eventStatuses[cmd.id] = status }
                    cmd.reply.complete(Unit)
                }
                is AclCommand.BlockIp -> {
                    val ip = checkIp(cmd.ip)
                    val reason = checkReason(cmd.reason)
                    // Written and propagated on every call, even if the IP is already blocked, so
                    // a repeat block replaces the stored reason.
                    mutate(listOf(AclMutation.PutIpBlock(ip, reason))) { blockedIps[ip] = reason }
                    // Only blocking notifies propagation; unblocking changes the snapshot but
                    // sends no propagation call.
                    propagation.ipsBlocked(setOf(ip))
                    cmd.reply.complete(Unit)
                }
                is AclCommand.UnblockIp -> {
                    val ip = checkIp(cmd.ip)
                    // Unknown IPs are skipped without a write; the key is compared after trimming,
                    // matching how BlockIp stored it.
                    if (blockedIps.containsKey(ip)) mutate(listOf(AclMutation.RemoveIpBlock(ip))) { blockedIps.remove(ip) }
                    cmd.reply.complete(Unit)
                }
                is AclCommand.AllowKind -> {
                    // Already-allowed kinds cause no write and no policyChanged, and the same
                    // holds for DisallowKind on kinds not in the set.
                    require(cmd.kind in 0..65535) { "kind out of range 0..65535" }
                    if (cmd.kind !in allowedKinds) {
                        mutate(listOf(AclMutation.PutAllowedKind(cmd.kind))) { allowedKinds.add(cmd.kind) }
                        propagation.policyChanged()
                    }
                    cmd.reply.complete(Unit)
                }
                is AclCommand.DisallowKind -> {
                    require(cmd.kind in 0..65535) { "kind out of range 0..65535" }
                    if (cmd.kind in allowedKinds) {
                        mutate(listOf(AclMutation.RemoveAllowedKind(cmd.kind))) { allowedKinds.remove(cmd.kind) }
                        propagation.policyChanged()
                    }
                    cmd.reply.complete(Unit)
                }
                is AclCommand.SetRelayMeta -> {
                    // The bound counts String.length, that is UTF-16 code units, up to
                    // MAX_META_LENGTH.
                    require(cmd.value.length <= MAX_META_LENGTH) { "relay ${cmd.field.key} exceeds $MAX_META_LENGTH characters" }
                    mutate(listOf(AclMutation.PutMeta(cmd.field, cmd.value))) { meta = meta.with(cmd.field, cmd.value) }
                    cmd.reply.complete(Unit)
                }
                is AclCommand.ListBannedPubkeys -> cmd.reply.complete(
                    assignments.mapNotNull { (pk, map) -> map[AclSource.BAN]?.let { PubkeyEntry(pk, it.reason) } }
                        .sortedBy { it.pubkey.hex },
                )
                is AclCommand.ListAllowedPubkeys -> cmd.reply.complete(
                    assignments.mapNotNull { (pk, map) -> map[AclSource.ADMIN]?.takeIf { it.tier == "allowed" }?.let { PubkeyEntry(pk, it.reason) } }
                        .sortedBy { it.pubkey.hex },
                )
                is AclCommand.ListBannedEvents -> cmd.reply.complete(
                    eventStatuses.filter { it.value.banned }.map { (id, s) -> EventEntry(id, s.reason) }
                        .sortedBy { it.id.hex },
                )
                is AclCommand.ListAllowedKinds -> cmd.reply.complete(allowedKinds.sorted())
                is AclCommand.ListBlockedIps -> cmd.reply.complete(
                    blockedIps.map { (ip, reason) -> IpEntry(ip, reason) }.sortedBy { it.ip },
                )
                is AclCommand.ListPubkeysBySource -> cmd.reply.complete(
                    assignments.filterValues { cmd.source in it }.keys.sortedBy { it.hex },
                )
                is AclCommand.PutTier -> {
                    // All validation and persistence happen inside handlePutTier, and any failure
                    // skips the completion below.
                    handlePutTier(cmd)
                    cmd.reply.complete(Unit)
                }
                is AclCommand.DeleteTier -> {
                    // A non-null refusal reason is turned into the exception that fails this
                    // command before anything is written.
                    tierIsDeletable(cmd.name)?.let { throw IllegalArgumentException(it) }
                    // The tier is removed from storage and then from runtimeTiers, and the tier
                    // holder is republished; mutate then rebuilds the ACL snapshot with the same
                    // tier list.
                    mutate(listOf(AclMutation.RemoveTier(cmd.name))) {
                        runtimeTiers.remove(cmd.name)
                        tierHolder.swap(effectiveTiers())
                    }
                    // Runs only after the delete has been persisted and applied.
                    propagation.policyChanged()
                    cmd.reply.complete(Unit)
                }
                is AclCommand.ListTiers -> cmd.reply.complete(effectiveTiers())
                is AclCommand.ListAssignments -> cmd.reply.complete(
                    assignments.flatMap { (pk, map) ->
                        map.values.map { AssignmentEntry(pk, it.tier, it.source.name.lowercase(), it.reason) }
                    }.sortedWith(compareBy({ it.pubkey.hex }, { it.source })),
                )
                is AclCommand.ListPubkeysByTier -> cmd.reply.complete(
                    assignments.filterValues { map -> map.values.minByOrNull { it.source.priority }?.tier == cmd.tier }
                        .keys.sortedBy { it.hex },
                )
                is AclCommand.PatchRuntimeSettings -> {
                    // Validation failures in the patch leave both the stored patch and the
                    // published settings untouched.
                    handlePatchSettings(cmd.patch)
                    cmd.reply.complete(Unit)
                }
                is AclCommand.GetRuntimeSettings -> cmd.reply.complete(settingsHolder.settings)
            }
        } catch (e: Throwable) {
            // Catching here keeps one bad command from ending the loop; later commands are still
            // served.
            cmd.fail(e)
        }
    }

    private suspend fun replay(reseed: java.util.ArrayList<AclMutation>) {
        if (reseed.isNotEmpty()) try {
            persistence.apply(reseed)
        } catch (_: Exception) {
        }
        for (cmd in commands) handle(cmd)
    }

    // ─── state mutation (write through to DB, then apply in memory) ────────────

    /** Persists the mutations first, then applies them in memory and republishes the snapshot. */
    private suspend fun mutate(mutations: List<AclMutation>, applyInMemory: () -> Unit) {
        // Persistence comes first. If apply throws, neither the cache nor the published snapshot
        // changes, and the error reaches the caller through handle's catch.
        persistence.apply(mutations)
        // The in-memory step must mirror the mutations just persisted, or the cache and storage
        // diverge until the next restart reloads storage.
        applyInMemory()
        // Rebuilt after every write, so readers of the holder only ever see complete states.
        holder.swap(buildSnapshot())
    }

    /**
     * An unchanged assignment returns before writing and before notifying propagation.
     */
    private suspend fun putAssignment(pubkey: PubKey, assignment: AclAssignment) {
        // Equality covers source, tier and reason, so reapplying the same tier with a new reason
        // still writes.
        if (assignments[pubkey]?.get(assignment.source) == assignment) return // idempotent
        mutate(listOf(AclMutation.PutAssignment(pubkey, assignment))) {
            assignments.getOrPut(pubkey) { HashMap() }[assignment.source] = assignment
        }
        // Live sessions of the pubkey re-evaluate.
        propagation.pubkeysAffected(setOf(pubkey))
    }

    /**
     * Both a pubkey with no entries and a missing source slot return before any write or
     * propagation.
     */
    private suspend fun removeAssignment(pubkey: PubKey, source: AclSource) {
        val map = assignments[pubkey] ?: return
        if (source !in map) return
        mutate(listOf(AclMutation.RemoveAssignment(pubkey, source))) {
            map.remove(source)
            // Empty per-pubkey maps are dropped, so the cache keeps no entries without
            // assignments.
            if (map.isEmpty()) assignments.remove(pubkey)
        }
        propagation.pubkeysAffected(setOf(pubkey))
    }

    /**
     * Membership recompute: wholesale-replace semantics — assign every current member at
     * the rule precedence, and remove from every departed pubkey the assignment it holds
     * from this rule. Freshness-guarded via [ruleHighWater].
     */
    private suspend fun recompute(ruleId: String, listCreatedAt: Long) {
        // An unknown rule id or a missing loader makes the call a no-op that still completes
        // normally.
        val rule = rulesById[ruleId] ?: return // unknown rule id: no-op
        val loader = ruleLoader ?: return // no loader — rules stay dormant
        val highWater = ruleHighWater[ruleId]
        // Equal timestamps pass, so a list with the same created_at as the mark recomputes again.
        // For example, with a mark of 100, a call with 90 is ignored but 100 proceeds.
        if (highWater != null && listCreatedAt < highWater) return // freshness: ignore older lists
        val members = loader.currentMembers(ruleId)
        // A null loader result counts as an empty membership, so every member recorded for this
        // rule is unassigned.
        val newMembers = members?.members ?: emptySet()
        // The loader's own created_at wins over the caller's timestamp when present, and it is
        // checked against the mark again below.
        val listTs = members?.createdAt ?: listCreatedAt

        // The list just read must not be older than the high-water mark.
        if (highWater != null && listTs < highWater) return

        val sourceKey = ruleSourceTag(ruleId)
        val oldMembers = sourceMembers[sourceKey] ?: emptySet()
        // Set differences against the recorded members. For example, old {A, B} and new {B, C}
        // give toAssign {C} and toUnassign {A}, while B is left untouched.
        val toAssign = newMembers - oldMembers // joined since the last recompute
        val toUnassign = oldMembers - newMembers // departed: only the rule assignment goes

        // The mark moves forward even when nothing changed, and maxOf keeps it from ever moving
        // backwards.
        ruleHighWater[ruleId] = maxOf(listTs, highWater ?: Long.MIN_VALUE)
        // An unchanged membership causes no write, snapshot rebuild or propagation.
        if (toAssign.isEmpty() && toUnassign.isEmpty()) return // no spurious changes

        // Two mutations per pubkey: the RULE assignment and the membership record used for the
        // next diff.
        val mutations = ArrayList<AclMutation>(toAssign.size + toUnassign.size)
        for (pk in toAssign) {
            mutations += AclMutation.PutAssignment(pk, AclAssignment(AclSource.RULE, rule.tier))
            mutations += AclMutation.PutSourceMember(sourceKey, pk)
        }
        for (pk in toUnassign) {
            mutations += AclMutation.RemoveAssignment(pk, AclSource.RULE)
            mutations += AclMutation.RemoveSourceMember(sourceKey, pk)
        }
        // The in-memory update repeats the persisted mutations in the same order.
        mutate(mutations) {
            val ruleMembers = sourceMembers.getOrPut(sourceKey) { HashSet() }
            for (pk in toAssign) {
                assignments.getOrPut(pk) { HashMap() }[AclSource.RULE] = AclAssignment(AclSource.RULE, rule.tier)
                ruleMembers.add(pk)
            }
            for (pk in toUnassign) {
                assignments[pk]?.let { map ->
                    map.remove(AclSource.RULE)
                    if (map.isEmpty()) assignments.remove(pk)
                }
                ruleMembers.remove(pk)
            }
            // A rule left with no members has its membership set removed instead of kept empty.
            if (ruleMembers.isEmpty()) sourceMembers.remove(sourceKey)
        }
        // Live sessions of affected pubkeys re-evaluate.
        propagation.pubkeysAffected(toAssign + toUnassign)
    }

    // ─── NIP-86 tier management ────────────────────────────────────────────────

    private suspend fun handlePutTier(cmd: AclCommand.PutTier) {
        // Checks run before the existence tests, so a bad name fails the same way for createtier
        // and edittier.
        val name = cmd.tier.name
        require(name.isNotEmpty()) { "tier name must not be empty" }
        require(name.length <= MAX_TIER_NAME_LENGTH) { "tier name exceeds $MAX_TIER_NAME_LENGTH characters" }
        require('\u0000' !in name) { "tier name must not contain NUL" }
        // "banned" is reserved because BanPubkey writes that tier name directly.
        require(name != "banned") { "\"banned\" is a reserved built-in tier" }
        // A runtime tier may shadow a config tier of the same name; that is how config tiers
        // are edited at runtime.
        val exists = name in runtimeTiers || name in configTierNames
        // edittier needs the name to exist as a runtime or config tier, and createtier needs it to
        // be absent from both.
        if (cmd.mustExist) require(exists) { "unknown tier \"$name\" (use createtier)" }
        if (cmd.mustBeNew) require(!exists) { "tier \"$name\" already exists (use edittier)" }
        // NIP-86 exists to administer the service — never let a definition strip admin from a
        // config-granted admin tier and lock the operator out of management.
        val configAdmins = configTiers.filter { it.name == name && it.profile.canAdmin == true }
        // Applies only when the config defines this name with canAdmin true; a runtime-only tier
        // may set canAdmin freely.
        require(configAdmins.isEmpty() || cmd.tier.profile.canAdmin == true) {
            "tier \"$name\" grants NIP-86 admin in the relay config; the new definition " +
                "must keep can_admin = true or management would be locked out"
        }
        // Storing a definition under a config tier's name shadows that config tier in
        // effectiveTiers() instead of adding a duplicate.
        mutate(listOf(AclMutation.PutTier(cmd.tier))) {
            runtimeTiers[name] = cmd.tier
            tierHolder.swap(effectiveTiers())
        }
        // Runs only after the tier is persisted and republished.
        propagation.policyChanged()
    }

    /**
     * Merged config+runtime tier list: config tiers in config order, each replaced by a
     * same-named runtime tier if there is one, followed by the runtime-only tiers.
     */
    private fun effectiveTiers(): List<Tier> = buildList {
        // An edited config tier takes its place in the config's own block order…
        for (t in configTiers) add(runtimeTiers[t.name] ?: t)
        // …and brand-new runtime tiers follow, in creation order.
        for ((name, tier) in runtimeTiers) if (name !in configTierNames) add(tier)
    }

    /**
     * Used to validate AssignTier; it includes config tiers even when a runtime tier shadows them.
     */
    private fun effectiveTierNames(): Set<String> = HashSet(configTierNames).also { it.addAll(runtimeTiers.keys) }

    /** Null when deletable, else the refusal reason. Only runtime tiers can be deleted. */
    private fun tierIsDeletable(name: String): String? = when {
        // The first matching reason wins. For example, a config tier that is also the default tier
        // reports the default-tier refusal, not the config-file one.
        name == "banned" || name == "allowed" ->
            "the built-in \"$name\" tier cannot be deleted"
        name == config.defaultTier ->
            "the default tier \"$name\" cannot be deleted"
        // Anything not in runtimeTiers is refused, so config tiers can only be removed from the
        // config file itself.
        name !in runtimeTiers ->
            if (name in configTierNames) "tier \"$name\" is defined in the config file; remove it there"
            else "unknown tier \"$name\""
        // Any source counts, including BAN and RULE, so a tier in use by any assignment cannot be
        // deleted.
        assignments.values.any { map -> map.values.any { it.tier == name } } ->
            "tier \"$name\" has pubkey assignments; reassign them first"
        // A tier targeted by an acl rule or a WoT tier rule is refused even with no current
        // members, because those rules may assign it later.
        rulesById.values.any { it.tier == name } ->
            "tier \"$name\" is targeted by a config acl_rule"
        config.wot.tierRules.any { it.tier == name } ->
            "tier \"$name\" is targeted by a config wot tier rule"
        else -> null
    }

    // ─── runtime settings ──────────────────────────────────────────────────────

    /**
     * Field-merge the patch into the stored map, bound-check the RESULT (a partial edit must
     * not dodge checks its untouched fields would fail), then persist + swap the holder.
     */
    private suspend fun handlePatchSettings(patch: RuntimeSettingsPatch) {
        // Merging happens before validation, so the checks below see the full effective settings,
        // not just the fields in this request.
        val merged = mergePatch(settingsPatch, patch)
        val next = merged.applyTo(settingsBase)
        // Bounds are checked on the final result. For example, a stored override of 0 for
        // max_connections_per_ip makes every later patch fail until that field is fixed.
        require(next.ipCaps.maxConnectionsPerIp >= 1) { "max_connections_per_ip must be >= 1" }
        require(next.ipCaps.connectAttemptsPerMin >= 1) { "connect_attempts_per_min must be >= 1" }
        require(next.ipCaps.eventsPerMinPerIp >= 1) { "events_per_min_per_ip must be >= 1" }
        require(next.nip29Invites.inviteMaxUses >= 1) { "invite_max_uses must be >= 1" }
        require(next.nip29Invites.inviteExpiryHours >= 0) { "invite_expiry_hours must be >= 0" }
        require(next.wot.spamInfluenceCutoff >= 0.0) { "spam_influence_cutoff must be >= 0" }
        val observer = next.wot.primaryObserverHex
        // The hex check accepts upper and lower case, so the stored value keeps whatever case it
        // was given.
        require(observer == null || (observer.length == 64 && observer.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })) {
            "primary_observer must be 64 hex chars or null"
        }
        require(next.logLevel in VALID_LOG_LEVELS) {
            "log level must be one of ${VALID_LOG_LEVELS.sorted().joinToString(", ")}"
        }
        require(next.spiderBackfillDays >= 0) { "spider backfill_days must be >= 0" }
        require(next.spiderRetryCooldownSecs >= 0) { "spider retry_cooldown_secs must be >= 0" }
        // Duplicates are detected by the hex string of each owner pubkey, and the first repeat
        // fails the whole patch.
        val seenOwners = HashSet<String>()
        for (owner in next.spiderOwners) {
            require(owner.replicas >= 1) { "spider owner ${owner.pubkey.hex}: replicas must be >= 1" }
            owner.kinds?.forEach { kind ->
                require(kind in 0..65535) { "spider owner ${owner.pubkey.hex}: kind $kind out of range 0..65535" }
            }
            require(seenOwners.add(owner.pubkey.hex)) { "duplicate spider owner ${owner.pubkey.hex}" }
        }
        val authKey = next.spiderAuthKey
        require(authKey == null || (authKey.length == 64 && authKey.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })) {
            "spider auth_key must be 64 hex chars or null"
        }
        for (kind in next.giftwrapKinds) {
            require(kind in 0..65535) { "giftwrap_kinds: kind $kind out of range 0..65535" }
        }
        for (kind in next.wotGateWritesExemptKinds) {
            require(kind in 0..65535) { "gate_writes_exempt_kinds: kind $kind out of range 0..65535" }
        }
        // Only the merged patch is persisted, not the full settings, so config-file defaults still
        // apply to fields that were never overridden.
        mutate(listOf(AclMutation.PutRuntimeSettings(merged))) {
            settingsPatch = merged
            settingsHolder.swap(next)
        }
    }

    /** Per-field merge: the newer patch wins; absent fields keep the stored override. */
    private fun mergePatch(old: RuntimeSettingsPatch, new: RuntimeSettingsPatch) = RuntimeSettingsPatch(
        maxConnectionsPerIp = new.maxConnectionsPerIp ?: old.maxConnectionsPerIp,
        connectAttemptsPerMin = new.connectAttemptsPerMin ?: old.connectAttemptsPerMin,
        eventsPerMinPerIp = new.eventsPerMinPerIp ?: old.eventsPerMinPerIp,
        inviteMaxUses = new.inviteMaxUses ?: old.inviteMaxUses,
        inviteExpiryHours = new.inviteExpiryHours ?: old.inviteExpiryHours,
        spamInfluenceCutoff = new.spamInfluenceCutoff ?: old.spamInfluenceCutoff,
        primaryObserverHex = if (new.primaryObserverSet) new.primaryObserverHex else old.primaryObserverHex,
        primaryObserverSet = new.primaryObserverSet || old.primaryObserverSet,
        logLevel = new.logLevel ?: old.logLevel,
        wotEnabled = new.wotEnabled ?: old.wotEnabled,
        wotComputeEnabled = new.wotComputeEnabled ?: old.wotComputeEnabled,
        wotGateWrites = new.wotGateWrites ?: old.wotGateWrites,
        wotGateWritesExemptKinds = new.wotGateWritesExemptKinds ?: old.wotGateWritesExemptKinds,
        spiderEnabled = new.spiderEnabled ?: old.spiderEnabled,
        spiderOwners = new.spiderOwners ?: old.spiderOwners,
        spiderSeedRelays = new.spiderSeedRelays ?: old.spiderSeedRelays,
        spiderBackfillDays = new.spiderBackfillDays ?: old.spiderBackfillDays,
        spiderRetryCooldownSecs = new.spiderRetryCooldownSecs ?: old.spiderRetryCooldownSecs,
        spiderAuthKey = if (new.spiderAuthKeySet) new.spiderAuthKey else old.spiderAuthKey,
        spiderAuthKeySet = new.spiderAuthKeySet || old.spiderAuthKeySet,
        giftwrapReadGated = new.giftwrapReadGated ?: old.giftwrapReadGated,
        giftwrapAuthorCanRead = new.giftwrapAuthorCanRead ?: old.giftwrapAuthorCanRead,
        giftwrapDeletionPrevented = new.giftwrapDeletionPrevented ?: old.giftwrapDeletionPrevented,
        giftwrapKinds = new.giftwrapKinds ?: old.giftwrapKinds,
    )

    // ─── snapshot build ────────────────────────────────────────────────────────

    private fun buildSnapshot(): AclSnapshot {
        // Sized at twice the pubkey count to reduce rehashing while every pubkey is inserted.
        val tierByPubkey = HashMap<PubKey, String>(assignments.size * 2)
        for ((pk, map) in assignments) {
            // The winner is the source earliest in RESOLUTION_AUTHORITY. For example, a pubkey
            // with BAN and RULE entries resolves to "banned", and one with RULE and CONFIG entries
            // resolves to the CONFIG tier.
            val winner = map.values.minByOrNull { RESOLUTION_AUTHORITY.indexOf(it.source) } ?: continue
            tierByPubkey[pk] = winner.tier
        }
        return AclSnapshot(
            tiers = effectiveTiers(),
            assignments = tierByPubkey,
            defaultTierName = config.defaultTier,
            bannedEventIds = eventStatuses.filterValues { it.banned }.keys.toHashSet(),
            allowedKinds = allowedKinds.toSet(),
            blockedIps = blockedIps.keys.toSet(),
            relayMeta = meta,
        )
    }

    // ─── helpers ───────────────────────────────────────────────────────────────

    private fun checkReason(reason: String?): String? {
        // The length is checked before the empty-to-null mapping, so an empty reason passes and is
        // stored as null.
        if (reason != null) require(reason.length <= MAX_REASON_LENGTH) { "reason exceeds $MAX_REASON_LENGTH characters" }
        // Empty reasons become null, so list replies never show a blank reason.
        return reason?.ifEmpty { null }
    }

    /** Trims an IP string and bounds it before it is stored. */
    private fun checkIp(ip: String): String {
        // Surrounding whitespace is trimmed, while whitespace inside the string is rejected below.
        // The trimmed form is both stored and used as the map key.
        val trimmed = ip.trim()
        require(trimmed.isNotEmpty()) { "ip must not be empty" }
        require(trimmed.length <= MAX_IP_LENGTH) { "ip exceeds $MAX_IP_LENGTH characters" }
        require(trimmed.none { it.isWhitespace() }) { "ip must not contain whitespace" }
        return trimmed
    }

    /**
     * Limits shared by the validation helpers and command handlers above.
     */
    companion object {
        const val MAX_REASON_LENGTH = 1024
        const val MAX_META_LENGTH = 4096
        const val MAX_TIER_NAME_LENGTH = 128
        const val MAX_IP_LENGTH = 64
        /**
         * Checked against the merged settings in handlePatchSettings and listed, sorted, in its
         * error message.
         */
        val VALID_LOG_LEVELS = setOf("trace", "debug", "info", "warn", "error")

        /** Resolution authority, most-authoritative first. */
        val RESOLUTION_AUTHORITY = listOf(
            AclSource.BAN, AclSource.ADMIN, AclSource.CONFIG, AclSource.NIP43, AclSource.RULE,
        )
    }
}
