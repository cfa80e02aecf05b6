/*
 * Builds a complete relay node from config text and manages its lifetime. load parses the config
 * and resolves the optional coordinator identity. It then opens the store and each enabled feature
 * database, builds the ACL snapshot, policy actor, policy engine, read and write gates and service
 * handlers, and passes them to a RelayServer wrapped in a RelayNode. Config errors and failures to
 * open the store, its databases, the key files or the ACL state come back as LoadResult.Invalid,
 * and the store is closed if it was already open. Many lambdas read the live ACL snapshot or
 * runtime settings on each call, so later changes apply without a rebuild. start binds the server
 * and then starts WoT, and stop tears everything down in a fixed order that ends with the store.
 */
package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.AclSnapshot
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.Defaults
import tools.relay.newlay.policy.IpGate
import tools.relay.newlay.policy.ProfileFold
import tools.relay.newlay.policy.RuntimeSettings
import tools.relay.newlay.policy.RuntimeSettingsHolder
import tools.relay.newlay.policy.TierHolder
import tools.relay.newlay.policy.acl.AclPropagation
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.acl.RuleIndex
import tools.relay.newlay.policy.config.ConfigLoader
import tools.relay.newlay.policy.config.ConfigResult
import tools.relay.newlay.policy.config.RelayConfig
import tools.relay.newlay.server.huddle.HuddleLifecycleEmitter
import tools.relay.newlay.server.huddle.HuddleRoomRegistry
import tools.relay.newlay.server.huddle.HuddleRuntime
import tools.relay.newlay.server.huddle.randomUuid
import tools.relay.newlay.store.NoOpSpamOracle
import tools.relay.newlay.store.PlannedEventQuery
import tools.relay.newlay.store.SearchConfig
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.blob.BlobStore
import tools.relay.newlay.store.group.groupMaintainers
import tools.relay.newlay.workflow.WebhookCaller
import tools.relay.newlay.wot.WotDatabases
import tools.relay.newlay.wot.wotMaintainers

/**
 * The top-level assembly unit.
 *
 * [load] parses and validates config, opens the store and its
 * sub-databases, builds the [ConnectionRegistry], the [AclSnapshotHolder],
 * the [PolicyActor] and the policy engine, plus the optional WoT, NIP-29,
 * NIP-43, buzz, Blossom, media and git surfaces; then maps it all onto a
 * [RelayServer] ready to `start()`.
 * Config problems and open failures return an invalid result, not a crash.
 */
class RelayNode private constructor(
    /** The open storage core. */
    val store: Store,
    /** The planned event query over [store]. */
    val query: PlannedEventQuery,
    /** The parsed, validated configuration. */
    val config: RelayConfig,
    /** The live runtime settings holder. */
    val runtimeSettings: RuntimeSettingsHolder,
    /** The relay identity when `identity_key_file` was configured. */
    val identity: RelayIdentity?,
    /** The git hook context, when `[git] enabled = true`. */
    val gitContext: GitNodeContext?,
    private val server: RelayServer,
    /** The ACL policy actor. */
    val policyActor: PolicyActor,
    /** The live ACL snapshot. */
    val acl: AclSnapshotHolder,
    /** The WoT subsystem, when enabled via config or a persisted
     *  `setwotenabled`. */
    private val wotSubsystem: WotSubsystem?,
    /** The bound listen host. */
    val listenHost: String,
    /** The canonical URL this relay is reachable at. */
    val canonicalUrl: String,
    /** The store root directory. */
    val dbPath: String,
    private val ruleListener: RuleRecomputeListener,
    private val nip29RingListener: GroupRingListener?,
    private val agentMembershipListener: AgentMembershipListener?,
    private val workflowRuntime: WorkflowRuntime?,
    private val channelReaper: ChannelReaper?,
    /** The node lifetime — [stop] cancels it before the store closes. */
    private val nodeScope: CoroutineScope,
) {
    /** Outcome of [load]. */
    sealed class LoadResult {
        /**
         * Carries only the parser's warnings; nothing built later in load adds to this list.
         */
        class Ok(val node: RelayNode, val warnings: List<String>) : LoadResult()
        /**
         * Config parse failures pass the parser's own error list through; every other failure path
         * in load produces a single message.
         */
        class Invalid(val errors: List<String>) : LoadResult()
    }

    /** Bind the listener and start serving. */
    fun start(): RelayNode {
        // The server is started before the WoT subsystem; returning this lets a caller chain start
        // onto the node taken from LoadResult.Ok.
        server.start()
        wotSubsystem?.start()
        return this
    }

    /** The actually-bound port — valid after [start]. */
    suspend fun resolvedPort(): Int = server.resolvedPort()

    /** Force one WoT recompute pass now. */
    internal suspend fun recomputeWotNow() { wotSubsystem?.recomputeNow() }

    /** Drive one channel-reaper sweep now. */
    internal suspend fun reapEphemeralChannelsNow() { channelReaper?.tick() }

    /** Drive one workflow scheduler tick at [nowSecs] now. */
    internal suspend fun workflowSchedulerTickNow(nowSecs: Long) { workflowRuntime?.schedulerTick(nowSecs) }

    /** Stop the server and close the store. */
    fun stop() {
        try {
            // Both values are milliseconds. Because this call sits in a try whose finally holds
            // the rest, listeners, the actor and the store are still shut down if the server stop
            // throws.
            server.stop(gracePeriodMillis = 500, timeoutMillis = 3000)
        } finally {
            // These stops run in sequence inside one try: if one throws, the later ones in this
            // block (including the scope cancel) are skipped, but the outer finally still closes
            // the actor and the store.
            try {
                wotSubsystem?.stop()
                ruleListener.stop()
                nip29RingListener?.stop()
                agentMembershipListener?.stop()
                workflowRuntime?.stop()
                channelReaper?.stop()
                // Cancel the node scope before the store closes.
                nodeScope.cancel()
            } finally {
                try {
                    // The actor was built on AclPersistenceLmdb(store), so it is closed while the
                    // store is still open.
                    policyActor.close()
                } finally {
                    // The store closes last, after every component that holds it has been stopped
                    // or cancelled.
                    store.close()
                }
            }
        }
    }

    /**
     * Holds the only factory: the constructor is private, so a RelayNode exists only through a
     * successful load.
     */
    companion object {
        /**
         * Boot from [configText], opening the store rooted at the configured
         * data directory. [blossomEnabled] / [blossomDir] /
         * [blossomMaxBlobBytes] override the config's `[blossom]` section
         * when non-null. [storeMapSizeBytes] sizes the LMDB map (64 GiB by
         * default). Returns [LoadResult.Invalid] with the errors on a config
         * problem or an open failure.
         */
        fun load(
            configText: String,
            info: ServerInfo = ServerInfo(),
            blossomEnabled: Boolean? = null,
            blossomDir: String? = null,
            blossomMaxBlobBytes: Long? = null,
            mirrorFetcher: MirrorFetcher? = null,
            storeMapSizeBytes: Long = 64L * 1024 * 1024 * 1024,
            statusContributor: StatusContributor? = null,
            gitService: GitHttpService? = null,
            webhookCaller: WebhookCaller? = null,
        ): LoadResult {
            // Nothing has been opened yet, so an invalid config returns without any cleanup.
            val parsed = when (val result = ConfigLoader.parse(configText)) {
                is ConfigResult.Invalid -> return LoadResult.Invalid(result.errors)
                is ConfigResult.Ok -> result
            }
            // From here on, code uses either parsedConfig or the possibly extended config built
            // below; everything after that point reads config.
            val parsedConfig = parsed.config
            val warnings = parsed.warnings

            // --- cordn coordinator RPC ---
            // When this relay runs the cordn coordinator, its identity is read
            // from the [cordn] identity_key_file.
            val rpc: CoordinatorRpc?
            if (parsedConfig.cordn.runsCoordinator) {
                // Running the coordinator requires its own key file; a missing path fails the load
                // before the store is touched.
                val keyFile = parsedConfig.cordn.identityKeyFile
                    ?: return LoadResult.Invalid(listOf("[cordn] enabled without identity_key_file"))
                // Any exception from reading the file, such as a missing file or a permission
                // error, becomes an Invalid result that carries the exception message.
                val keyHex: String = try {
                    readIdentityKeyFile(keyFile)
                } catch (e: Exception) {
                    return LoadResult.Invalid(
                        listOf("failed to read cordn identity key file $keyFile: ${e.message}"),
                    )
                }
                // The file content is trimmed first, so a trailing newline is accepted; fromHex
                // returning null means the text is not a usable secret key.
                val cordnIdentity = tools.relay.newlay.crypto.RelayIdentity.fromHex(keyHex.trim())
                    ?: return LoadResult.Invalid(
                        listOf("cordn identity key file $keyFile does not contain a 64-char hex secret key"),
                    )
                // Only the coordinator's public key is kept; the secret key is not stored past
                // this point.
                rpc = CoordinatorRpc(cordnIdentity.pubkey)
            } else {
                rpc = null
            }

            // An in-process coordinator is assigned as the final hop for the
            // configured cordn tier.
            val cordnTier = parsedConfig.cordn.tier
            // When a coordinator runs and a cordn tier is set, the coordinator pubkey is added to
            // assignments with that tier. The ACL snapshot and tiers built later from config
            // therefore include it; if either is missing, the parsed config is used unchanged.
            val config = if (rpc != null && cordnTier != null) {
                parsedConfig.copy(
                    assignments = parsedConfig.assignments + (rpc.coordinator to cordnTier),
                )
            } else {
                parsedConfig
            }

            val storeDir = config.relay.dataDir.trimEnd(*charArrayOf()) + ""

            // Persisted runtime settings can switch WoT on even when the
            // config leaves it off.
            val settingsPatch =
                AclPersistenceLmdb.peekPersistedSettings(storeDir, storeMapSizeBytes)
            // A null persisted value counts as unset. Example: config wot.enabled = false with a
            // persisted wotEnabled = true gives true; config true gives true whatever is
            // persisted.
            val initialWotEnabled = config.wot.enabled || settingsPatch.wotEnabled == true
            // Logged only when the persisted override alone is what turns WoT on.
            if (initialWotEnabled && !config.wot.enabled) {
                Log.info("server") { "wot: enabled by persisted runtime override (NIP-86 setwotenabled)" }
            }
            // This is only a warning. The actual override lives in the gift-wrap read gate and
            // advertisement lambdas below, which ignore the gated setting whenever cordn.enabled
            // is true.
            if (config.cordn.enabled &&
                (settingsPatch.giftwrapReadGated == true)
            ) {
                Log.warn(
                    "server",
                    "cordn is enabled: forcing gift-wrap reads OPEN, overriding a persisted " +
                        "recipient-gated setting. This relay is NOT a private-DM inbox while " +
                        "cordn runs."
                )
            }
            // Group support needs both the nip29 switch and a configured relay key path. The path
            // is only checked for presence here; reading and parsing it happens later and fails
            // the load if it is bad.
            val user29Enabled = config.nip29.enabled && config.relay.identityKeyFile != null
            // The same SearchConfig goes to the store and to the server, so both agree on which
            // kinds are indexed.
            val searchConfig = SearchConfig(indexedKinds = config.search.indexedKinds)

            // Seeded from config; this holder is read live by the deletion guard, gates, oracles
            // and hooks throughout the node.
            val runtimeSettings = RuntimeSettingsHolder(RuntimeSettings.fromConfig(config))

            // The maintainers are registered before their databases exist;
            // they are bound right after the store opens.
            var db: WotDatabases? = null
            // Like db, this is assigned only after the store opens; the maintainer closures read
            // it when they are invoked, not when they are registered.
            var groupDb: tools.relay.newlay.store.group.GroupDatabases? = null
            // The maintainer list is decided by the same flags that later decide whether the
            // matching databases are opened, so each registered maintainer has its database bound
            // right after this call.
            val store: Store = try {
                Store.open(
                    storeDir,
                    storeMapSizeBytes,
                    maintainers = { _ ->
                        buildList {
                            // WoT maintainers are registered only when WoT starts enabled;
                            // switching it on later at runtime does not add them to this store.
                            if (initialWotEnabled) {
                                // A supplier is passed instead of the databases, because the
                                // databases need store.env and can only exist after Store.open
                                // returns.
                                addAll(wotMaintainers { db ?: error("WotDatabases not bound before first write") })
                            }
                            // Group maintainers receive a clock in whole seconds and read the buzz
                            // ephemeral TTL override on each call.
                            if (user29Enabled) {
                                addAll(
                                    groupMaintainers(
                                        { groupDb ?: error("GroupDatabases not bound before first write") },
                                        { currentWallclockMillis() / 1000L },
                                        { config.buzz.ephemeralTtlOverride },
                                    ),
                                )
                            }
                        }
                    },
                    searchConfig = searchConfig,
                    // Deletions of gift-wrap kinds are refused while the live
                    // settings prevent them.
                    deletionProtected = { forKind ->
                        val settings = runtimeSettings.settings
                        settings.giftwrapDeletionPrevented && settings.giftwrapKinds.contains(forKind)
                    },
                )
            } catch (e: Exception) {
                // Open failed, so there is no store to close.
                return LoadResult.Invalid(
                    listOf("failed to open store at $storeDir: ${e.message}"),
                )
            }
            // Opening failures from here on must close the already-open store before returning.
            val wotDatabases: WotDatabases? = if (initialWotEnabled) {
                try {
                    // also binds the same instance into db, so the WoT maintainer supplier stops
                    // throwing from this point.
                    WotDatabases(store.env).also { db = it }
                } catch (e: Exception) {
                    store.close()
                    return LoadResult.Invalid(listOf("failed to open WoT databases: ${e.message}"))
                }
            } else null

            // gDbs is non-null exactly when user29Enabled is true, because the catch returns
            // instead of yielding null.
            val gDbs: tools.relay.newlay.store.group.GroupDatabases? = if (user29Enabled) {
                try {
                    // Binds groupDb for the group maintainers, just as db is bound for WoT.
                    tools.relay.newlay.store.group.GroupDatabases(store.env).also { groupDb = it }
                } catch (e: Exception) {
                    store.close(); return LoadResult.Invalid(listOf("failed to open NIP-29 group databases: ${e.message}"))
                }
            } else null

            // Buzz service-state databases, opened only when [buzz] is enabled.
            val buzzDbs: tools.relay.newlay.store.buzz.BuzzDatabases? = if (config.buzz.enabled) {
                // Opened on the shared store environment; a failure closes the store and fails the
                // load.
                try {
                    tools.relay.newlay.store.buzz.BuzzDatabases(store.env)
                } catch (e: Exception) {
                    store.close()
                    return LoadResult.Invalid(listOf("failed to open buzz databases: ${e.message}"))
                }
            } else null

            // DM databases need both buzz and NIP-29.
            val dmDbs: tools.relay.newlay.store.buzz.DmDatabases? =
                if (config.buzz.enabled && user29Enabled) {
                    // Only reached when both buzz and group support are on; otherwise dmDbs stays
                    // null and DM features fall back to their unsupported handlers.
                    try {
                        tools.relay.newlay.store.buzz.DmDatabases(store.env)
                    } catch (e: Exception) {
                        store.close()
                        return LoadResult.Invalid(listOf("failed to open buzz DM databases: ${e.message}"))
                    }
                } else null

            // NIP-43 invite state, opened unconditionally.
            val nip43InviteDb = try {
                // Opened whatever features are enabled, because the InviteStore below is always
                // built on it.
                store.env.openDb("nip43_invite", dupSort = false)
            } catch (e: Exception) {
                store.close()
                return LoadResult.Invalid(listOf("failed to open the nip43_invite database: ${e.message}"))
            }

            // Relay membership; admits nobody until the ACL snapshot exists.
            var aclAllowed: (PubKey) -> Boolean = { false }

            // An explicit argument wins over config; null falls through to the config value.
            val blossomEnabledResolved = blossomEnabled ?: config.blossom.enabled
            val blossom: BlossomOptions? = if (blossomEnabledResolved) {
                try {
                    // Root precedence is the blossomDir argument, then config.blossom.dir, then a
                    // path derived from the data directory.
                    val root = blossomDir ?: config.blossom.dir
                        ?: (config.relay.dataDir.trimEnd(*charArrayOf()) + "/blobs")
                    val blobDbs = tools.relay.newlay.store.blob.BlobDatabases(store.env)
                    // The wall clock is passed as a function reference, so BlobStore reads current
                    // time on each use.
                    val blobStore = BlobStore(store, blobDbs, root, ::currentWallclockMillis)
                    // isMember wraps aclAllowed in a new lambda instead of passing it directly.
                    // The wrapper reads the variable at call time, so it sees the real check
                    // assigned after the ACL holder is built rather than the initial deny-all.
                    BlossomOptions(
                        blobStore = blobStore,
                        maxBlobBytes = blossomMaxBlobBytes ?: config.blossom.maxSizeBytes,
                        mirrorFetcher = mirrorFetcher,
                        mirrorEnabled = config.blossom.mirrorEnabled,
                        publicBaseUrl = config.blossom.publicBaseUrl,
                        requireListAuth = config.blossom.listRequiresAuth,
                        isMember = if (config.blossom.uploadRequiresMembership) {
                            { pk -> aclAllowed(pk) }
                        } else {
                            { true }
                        },
                        cordn = cordnBlobOptions(config.blossom.cordn),
                    )
                } catch (e: Exception) {
                    // Exceptions from opening blob databases or constructing the options all close
                    // the store.
                    store.close()
                    return LoadResult.Invalid(listOf("failed to open blossom blob store: ${e.message}"))
                }
            } else null

            // --- Media blob store ---
            // Shares the Blossom blob store when Blossom is enabled; otherwise
            // opens its own under the Blossom blob directory.
            val mediaBlobStore: BlobStore? = if (!config.media.enabled) {
                // With media disabled, no blob databases are opened for it.
                null
            } else if (blossom != null) {
                // Media reuses the Blossom BlobStore instance, so both surfaces see the same
                // blobs.
                blossom.blobStore
            } else try {
                val blobDbs = tools.relay.newlay.store.blob.BlobDatabases(store.env)
                // This branch runs only with Blossom disabled, and takes its root from
                // config.blossom.dir or the derived path; the blossomDir argument is not consulted
                // here.
                val root = config.blossom.dir
                    ?: (config.relay.dataDir.trimEnd(*charArrayOf()) + "/blobs")
                BlobStore(store, blobDbs, root, ::currentWallclockMillis)
            } catch (e: Exception) {
                store.close()
                return LoadResult.Invalid(listOf("failed to open media blob store: ${e.message}"))
            }

            // Built from config, which already holds any coordinator tier assignment added above.
            val initialSnapshot = AclSnapshot.fromConfig(config)
            // The holder's snapshot can be swapped later by the policy actor, and every snapshot
            // read below happens per call. The check assigned next gives these results: a pubkey
            // resolving to negative rank is not a member, a ranked pubkey in the default tier is
            // not a member, and a ranked pubkey in any other tier is.
            val acl = AclSnapshotHolder(initialSnapshot)
            // A member resolves to a ranked tier other than default_tier.
            aclAllowed = { pk ->
                val tier = acl.snapshot.resolve(pk)
                tier.rank >= 0 && tier.name != config.defaultTier
            }

            // Tiers are derived once here and shared through TierHolder with the actor and the
            // server.
            val tiers = config.toTiers()

            // The holder is given to the policy actor and the server, so both work from the same
            // tier set.
            val holder = TierHolder(tiers)
            // One registry is shared by ACL propagation, moderation and the server, so ACL changes
            // reach the live connections it tracks.
            val connectionRegistry = ConnectionRegistry()

            // Null when no relay key file is configured; many features below require a non-null
            // identity and quietly drop out without one.
            val identity: RelayIdentity? = config.relay.identityKeyFile?.let { keyFile ->
                val keyHex: String = try {
                    // The store is already open here, so each failure path closes it first.
                    readIdentityKeyFile(keyFile)
                } catch (e: Exception) {
                    store.close()
                    return LoadResult.Invalid(
                        listOf("failed to read identity key file $keyFile: ${e.message}"),
                    )
                }
                // The return inside let and run is a non-local return from load, because both are
                // inline.
                RelayIdentity.fromHex(keyHex.trim()) ?: run {
                    store.close()
                    return LoadResult.Invalid(
                        listOf("identity key file $keyFile does not contain a 64-char hex secret key"),
                    )
                }
            }

            // The real spam oracle is plugged in once the WoT subsystem exists.
            val mutableOracle = MutableSpamOracle()
            // The query is built with a mutable oracle so it can exist before WoT does; the
            // delegate is filled in after the WoT subsystem is created.
            val liveQuery = PlannedEventQuery(store, spamOracle = mutableOracle)

            // An empty index means no rule listener work and no boot recompute jobs below.
            val ruleIndex = RuleIndex.build(config.aclRules)
            // The callback fires when a rule's source list is longer than its cap, and only logs;
            // the truncation itself is done by the loader.
            val ruleListLoader = EventRuleListLoader(liveQuery, config.aclRules) { ruleId, cap, measured ->
                logWarn("$ruleId\": source lists $measured members; truncated to max_grants=$cap")
            }

            // Replaced by the NIP-43 wiring below when a relay identity is
            // configured.
            var onMembershipMutation: suspend () -> Unit = {}
            // Pushes ACL changes onto the live connections.
            val registryPropagation = RegistryPropagation(connectionRegistry, acl)
            // Live connections first, then the NIP-43 member list re-sync.
            val propagation = object : AclPropagation by registryPropagation {
                // Connections are updated before the membership callback runs.
                // onMembershipMutation is read at call time, so the NIP-43 scheduler assigned
                // later replaces the no-op even though this object was built first.
                override suspend fun pubkeysAffected(pubkeys: Set<PubKey>) {
                    registryPropagation.pubkeysAffected(pubkeys)
                    onMembershipMutation()
                }

                // Policy changes follow the same order: live connections first, then the
                // membership re-sync.
                override suspend fun policyChanged() {
                    registryPropagation.policyChanged()
                    onMembershipMutation()
                }
            }

            // The actor loads persisted ACL state through the store; any failure closes the store
            // and fails the load.
            val actor = try {
                PolicyActor(
                    AclPersistenceLmdb(store),
                    config,
                    acl,
                    propagation,
                    ruleListLoader,
                    holder,
                    runtimeSettings,
                )
            } catch (e: Exception) {
                store.close()
                return LoadResult.Invalid(listOf("failed to load ACL state: ${e.message}"))
            }

            // The level is read once from the settings at this point; this line does not follow
            // later changes to the setting.
            Log.level = logLevelOf(runtimeSettings.settings.logLevel)

            // Created only when its databases were opened, so a persisted or config WoT switch
            // decided at boot is the only way to have a subsystem.
            val wotSubsystem = if (wotDatabases != null) {
                WotSubsystem.create(
                    config = config,
                    store = store,
                    dbs = wotDatabases,
                    actor = actor,
                    clock = { currentWallclockMillis() / 1000L },
                    runtimeSettings = runtimeSettings,
                )
            } else null

            // The WoT spam oracle only answers while WoT is enabled at runtime.
            mutableOracle.delegate = wotSubsystem?.spamOracle?.let { spamOracle ->
                GatedSpamOracle(spamOracle) { runtimeSettings.settings.wotEnabled }
            } ?: NoOpSpamOracle

            // Both inputs are lambdas, so blocked IPs follow the current ACL snapshot and caps
            // follow the current settings on every check.
            val ipGate = IpGate(
                dynamicBlocked = { ip -> acl.snapshot.isIpBlocked(ip) },
                caps = { runtimeSettings.settings.ipCaps },
            )

            val buzzEnabled = config.buzz.enabled
            // The exempt predicate below lets an event past the WoT write gate if any of these
            // holds: its kind is in the fixed exempt set, it is signed by the relay identity, buzz
            // is on and it is a command kind or has the matching tag, cordn tips are on and it
            // matches CordnTip, or its kind is in the runtime exempt list, which is read live.
            val cordnTips = config.cordn.enabled || config.blossom.cordn.enabled
            // Events the WoT write gate lets through regardless of score.
            val wotWriteExempt: (Event) -> Boolean = { event ->
                RelayMembershipGate.WRITE_EXEMPT_KINDS.contains(event.kind) ||
                    (identity != null && event.pubkey == identity.pubkey) ||
                    (buzzEnabled && event.kind in RelayMembershipGate.BUZZ_COMMAND_KINDS) ||
                    (buzzEnabled && event.tags.any { it.size >= 2 && it[0] == "" }) ||
                    (cordnTips && CordnTip.matches(event)) ||
                    runtimeSettings.settings.wotGateWritesExemptKinds.contains(event.kind)
            }

            // Null when the WoT subsystem has no write gate or does not exist. Otherwise the
            // composed hook applies only while both wotEnabled and wotGateWrites are true in the
            // live settings, and never to exempt events.
            val wotWriteGateHook = wotSubsystem?.writeGate?.let { writeGate ->
                WotWriteGateHook.composed(
                    {
                        // The settings are read once per call so both flags come from one
                        // consistent snapshot.
                        val settings = runtimeSettings.settings
                        settings.wotEnabled && settings.wotGateWrites
                    },
                    wotWriteExempt,
                    writeGate.wotWriteGateHook(),
                )
            }

            // The coordinator matcher and output hooks are null without a local coordinator, and
            // the open context VM exists only when cordn.openRpc is set.
            val engine = PolicyEngine(
                config.relay.urls,
                config.costWeights,
                config.limitsMessageEnabled,
                acl,
                config.baseProfile,
                config.powBumpStep,
                wotWriteGateHook,
                ipGate,
                rpc?.let { engineMatches(it) },
                rpc?.let { engineOwnOutput(it) },
                if (config.cordn.openRpc) OpenContextVm() else null,
                wotWriteExempt,
                config.wotExemptLimits,
                { ctx, filters ->
                    val estimate = liveQuery.estimateAll(filters)
                    // Query plans are handed to the connection context only when it implements
                    // PlanCarrier; otherwise they are dropped.
                    estimate.plans?.let { (ctx as? PlanCarrier)?.carryPlans(it) }
                    // Only the per-filter estimates are returned to the engine.
                    estimate.estimates
                },
            )

            // SupervisorJob keeps one failing background task from cancelling its siblings; stop
            // cancels this scope before the store closes.
            val nodeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            // Runs in the node scope, so it stops when stop cancels that scope.
            ListenerLagWatcher(store.notifications::lagSnapshot).start(nodeScope)

            // Purge events banned by the ACL snapshot.
            val bannedEventIds = acl.snapshot.bannedEventIds
            // Banned event ids come from the initial snapshot only, and the purge runs
            // asynchronously, so load can return before it finishes.
            if (bannedEventIds.isNotEmpty()) {
                nodeScope.launch { purgeBannedAtBoot(store, bannedEventIds) }
            }

            // The directory needs buzz, a relay identity and buzz databases; several later
            // features depend on it being non-null.
            val memberDirectory = if (config.buzz.enabled && identity != null && buzzDbs != null) {
                // The role lambda resolves against the live snapshot each time it is called.
                RelayMemberDirectory(store, buzzDbs, config.buzz.owner) { pk ->
                    val tier = acl.snapshot.resolve(pk)
                    // Checks run in order. A negative rank gives no role. A merged profile with
                    // canAdmin gives "admin", even in the default tier. Any other non-default tier
                    // gives "member", and the default tier gives no role.
                    when {
                        tier.rank < 0 -> null
                        ProfileFold.merge(Defaults.profile, tier.profile).canAdmin == true -> "admin"
                        tier.name != config.defaultTier -> "member"
                        else -> null
                    }
                }
            } else null

            // Exists only with a member directory; the membership reconcile job is launched right
            // after it is built.
            val agentMembershipListener = if (memberDirectory != null) {
                AgentMembershipListener(
                    nodeScope,
                    store.notifications,
                    actor,
                    memberDirectory,
                    config.nip43.memberTier,
                    liveQuery,
                )
            } else null
            // Runs in the node scope without blocking load.
            agentMembershipListener?.let { listener -> nodeScope.launch { reconcileMembership(listener) } }

            // The TTL is hours times 3,600,000 ms, so 24 hours gives 86,400,000 ms. The store is
            // built even without an identity, but it is only used when the invite API is
            // configured.
            val inviteStore = InviteStore(
                ttlMillis = config.nip43.inviteExpiryHours * 3_600_000L,
                maxUses = config.nip43.inviteMaxUses,
                backing = InviteStore.Backing(store, nip43InviteDb),
            )

            // Both values stay null without a relay identity, which also disables the invite API
            // and relay-admin handlers.
            val nip43Service: Nip43Service?
            val nip43Wiring: Nip43Wiring?
            if (identity != null) {
                // Without a directory, every enumerated member is reported as "member"; with one,
                // an unknown role also falls back to "member".
                val roleOf: (PubKey) -> String = if (memberDirectory != null) {
                    { pk -> memberDirectory.roleOf(pk) ?: "member" }
                } else {
                    { "member" }
                }
                // The member enumeration is the snapshot's members plus the buzz owner;
                // setOfNotNull drops a missing owner.
                val service = Nip43Service(
                    identity,
                    actor,
                    store,
                    config.nip43.memberTier,
                    roleOf = roleOf,
                    memberEnumeration = { acl.snapshot.memberPubkeys() + setOfNotNull(config.buzz.owner) },
                    onMemberAdmitted = AgentMembershipReconciler(agentMembershipListener),
                )
                // The canonical URL is set on the service as its welcome URL override.
                service.welcomeUrlOverride = config.relay.canonicalUrl
                // The endpoint reconcile runs as a background task in the node scope.
                nodeScope.launch(block = Nip43EndpointsReconciler(service))
                // Membership changes re-sync the NIP-43 member list one at a time.
                onMembershipMutation = Nip43RegenScheduler(nodeScope, Mutex(), service)
                // Without a member directory, nobody counts as a moderator for NIP-43 purposes.
                // The line above swaps in a scheduler that serialises re-syncs through its own
                // Mutex.
                nip43Wiring = Nip43Wiring(service, inviteStore) { pk ->
                    memberDirectory != null && memberDirectory.isModerator(pk)
                }
                // Exposed so that relay-admin handling and the invite API can admit members
                // through the same service.
                nip43Service = service
            } else {
                // Without an identity, no NIP-43 endpoints reach the server.
                nip43Wiring = null
                nip43Service = null
            }
            // The wiring object itself serves as the endpoint surface handed to the server.
            val nip43Endpoints: Nip43Endpoints? = nip43Wiring

            // Kept as a var because the git lambdas read it later; it stays null unless group
            // support is fully wired.
            var groupDirectory: GroupDirectory? = null
            // These three values are set together: either all are built below or all are null.
            val nip29Service: Nip29Service?
            val groupRingListener: GroupRingListener?
            val nip29Endpoints: Nip29Endpoints?
            if (user29Enabled && identity != null && gDbs != null) {
                // Moderation rights inside groups include relay moderators from the member
                // directory, when that directory exists.
                val directory = GroupDirectory(
                    store,
                    gDbs,
                    identity.pubkey,
                    relayModerator = { pk -> memberDirectory != null && memberDirectory.isModerator(pk) },
                )
                // Publishes the directory for huddles, the reaper, DMs, workflows, git and the
                // API, which each take a val copy below.
                groupDirectory = directory
                // Deleting a group also removes its DM data, but only when DM databases exist.
                val onGroupDeleted: suspend (String) -> Unit = if (dmDbs != null) {
                    { groupId -> dmDbs.deleteGroup(store, groupId) }
                } else {
                    { }
                }
                // Invite defaults are read from live settings; membership notifications follow the
                // buzz switch.
                val service = Nip29Service(
                    identity,
                    store,
                    gDbs,
                    directory,
                    config.nip29,
                    inviteDefaults = { runtimeSettings.settings.nip29Invites },
                    dmChannel = if (dmDbs != null) DmChannelLookup(store, dmDbs) else NoDmChannelLookup(),
                    membershipNotifications = config.buzz.enabled,
                    onGroupDeleted = onGroupDeleted,
                )
                // Watches store notifications to keep the group directory current; it is stopped
                // in stop.
                groupRingListener = GroupRingListener(nodeScope, store.notifications, directory)
                // The endpoint reconcile for groups runs in the node scope.
                nodeScope.launch(block = Nip29EndpointsReconciler(service))
                nip29Service = service
                // The wiring is what the server and workflow runtime see as the group endpoints.
                nip29Endpoints = Nip29Wiring(service)
            } else {
                // Without full group support, huddles, the reaper, DMs and workflows all stay off.
                groupRingListener = null
                nip29Service = null
                nip29Endpoints = null
            }

            // A val copy gives the null check and its use below a single fixed value.
            val huddleDirectory = groupDirectory
            // Huddles need buzz plus full group support with a relay identity.
            val huddleRuntime = if (config.buzz.enabled && nip29Service != null && huddleDirectory != null &&
                identity != null && gDbs != null
            ) {
                // When membership is not required, huddles receive null and apply no ACL
                // membership check of their own.
                val huddleMembership: ((PubKey) -> Boolean)? = if (config.buzz.requireMembership) {
                    { pk -> aclAllowed(pk) }
                } else null
                // Room ids and the emitter instance id come from random UUIDs; the emitter's clock
                // is in seconds.
                HuddleRuntime(
                    HuddleRoomRegistry(config.buzz.huddleMaxPeers) { randomUuid() },
                    HuddleLifecycleEmitter(store, identity, { currentWallclockMillis() / 1000L }, randomUuid()),
                    HuddleLinks(liveQuery),
                    huddleDirectory,
                    nip29Service,
                    identity,
                    store,
                    config.relay.urls,
                    huddleMembership,
                    config.buzz.huddleAudio,
                )
            } else null

            // Another val copy of the directory for the null check that follows.
            val reaperDirectory = groupDirectory
            // The reaper needs group support but not buzz. Its interval is seconds times 1000, so
            // 60 gives 60,000 ms. It starts during load, before start() is called.
            val channelReaper = if (nip29Service != null && reaperDirectory != null && identity != null && gDbs != null) {
                ChannelReaper(
                    store,
                    gDbs,
                    reaperDirectory,
                    nip29Service,
                    identity,
                    nodeScope,
                    config.buzz.reaperIntervalSecs * 1000L,
                    onArchived = { channelId -> channelArchived(channelId, huddleRuntime) },
                ).also { it.start() }
            } else null

            // Recomputes ACL rules when store notifications touch their sources.
            val ruleListener = RuleRecomputeListener(nodeScope, store.notifications, ruleIndex, actor)
            // Each rule gets its own recompute job at boot, so one slow rule does not hold back
            // the others.
            if (!ruleIndex.isEmpty()) {
                for (rule in config.aclRules) {
                    nodeScope.launch { recomputeRule(ruleListLoader, rule, actor) }
                }
            }

            // Restricts reads by kind; moderators come from the member directory, or nobody when
            // it is absent.
            val buzzGate: ReadGate? = if (config.buzz.enabled) {
                val isModerator: (PubKey) -> Boolean = if (memberDirectory != null) buzzGate(memberDirectory) else {
                    { false }
                }
                // The relay pubkey is passed through even when it is null.
                KindVisibilityGate(BuzzKinds.VISIBILITY, identity?.pubkey, isModerator)
            } else null

            // Membership gating needs an identity; without one it is logged and skipped, leaving
            // reads open.
            val membershipGate: RelayMembershipGate? = if (config.buzz.enabled && config.buzz.requireMembership) {
                if (identity != null) {
                    RelayMembershipGate(aclAllowed, identity.pubkey)
                } else {
                    logWarn("buzz: require_membership is set but no identity key is configured — open-relay mode applies; workspace content is not membership-gated")
                    null
                }
            } else null

            // The cache needs buzz, an identity and buzz databases, and it feeds both the
            // moderation handlers and the write restriction hook.
            val restrictionCache = if (config.buzz.enabled && identity != null && buzzDbs != null) {
                RestrictionCache(store, buzzDbs)
            } else null

            // Builds the buzz command handlers in order; the result is empty when buzz is off.
            val buzzHandlers = if (config.buzz.enabled) {
                buildList {
                    // The admin, moderation and archive handlers all need these four values
                    // together.
                    if (identity != null && buzzDbs != null && memberDirectory != null && restrictionCache != null) {
                        // Relay-admin and moderation require a configured owner and the NIP-43
                        // service; otherwise only a warning is logged.
                        if (config.buzz.owner != null && nip43Service != null) {
                            // Admitting a member also triggers the agent reconcile, as the NIP-43
                            // service does.
                            add(
                                RelayAdminService(
                                    memberDirectory,
                                    restrictionCache,
                                    actor,
                                    nip43Service,
                                    config.nip43.memberTier,
                                    onMemberAdmitted = AgentMembershipReconciler(agentMembershipListener),
                                ),
                            )
                            // Gets the connection registry so moderation actions can reach live
                            // connections.
                            add(
                                ModerationService(
                                    memberDirectory,
                                    restrictionCache,
                                    actor,
                                    store,
                                    buzzDbs,
                                    liveQuery,
                                    connectionRegistry,
                                ),
                            )
                        } else {
                            logWarn("buzz: no [buzz] owner pubkey configured — kinds 9030-9044 have no authorization root; relay-admin and moderation commands are disabled")
                        }
                        // The archive is added whenever the outer conditions hold, whatever the
                        // owner setting, and a reconcile job is launched for it.
                        val archive = IdentityArchiveService(identity, store, buzzDbs, liveQuery, memberDirectory)
                        nodeScope.launch { buzzReconcileArchive(archive) }
                        add(archive)
                    }
                    // Feedback handling needs only the buzz databases.
                    if (buzzDbs != null) {
                        add(ProductFeedbackHandler(store, buzzDbs))
                    }
                }
            } else emptyList()

            // Banned pubkeys are refused; timed-out pubkeys may still send
            // the 9030-9044 commands and kinds 28934 / 28936.
            val restrictionHook: ((Event, ConnectionContext) -> String?)? = if (restrictionCache != null) {
                { event, _ ->
                    val now = currentWallclockMillis() / 1000L
                    // Bans are checked first and reject every kind, including the commands a
                    // timed-out pubkey may still send.
                    if (restrictionCache.isBanned(event.pubkey, now)) {
                        "blocked: you are banned from this relay"
                    } else {
                        // Example: with a mute ending at T, a kind 9031 or 28934 event still
                        // passes, while a kind 1 event is rejected with T in the message.
                        val mutedUntil = restrictionCache.mutedUntil(event.pubkey, now)
                        if (mutedUntil != null && event.kind !in 9030..9044 &&
                            event.kind != 28934 && event.kind != 28936
                        ) {
                            "restricted: you are timed out until $mutedUntil"
                        } else null
                    }
                }
            } else null
            // Only kind 30177 is checked; every other kind passes this hook.
            val managedAgentHook: ((Event, ConnectionContext) -> String?)? = if (memberDirectory != null) {
                { event, _ ->
                    if (event.kind != 30177) {
                        null
                    } else if (memberDirectory.isMember(event.pubkey)) {
                        null
                    } else {
                        "restricted: only relay members may publish managed-agent records"
                    }
                }
            } else null
            // Restriction is evaluated before the managed-agent check. When neither hook exists,
            // the server receives null rather than an empty combination.
            val writeHooks = listOfNotNull(restrictionHook, managedAgentHook).takeIf { it.isNotEmpty() }
            // First non-null rejection wins.
            val writeHook: ((Event, ConnectionContext) -> String?)? = if (writeHooks != null) {
                { event, ctx -> writeHooks.firstNotNullOfOrNull { it(event, ctx) } }
            } else null

            // The tracker's clock is in milliseconds, unlike the seconds clocks used elsewhere.
            val presenceTracker = if (config.buzz.enabled) {
                PresenceTracker { currentWallclockMillis() }
            } else null

            val workflowDirectory = groupDirectory
            val workflowRuntime: WorkflowRuntime?
            val workflowService: WorkflowService?
            if (config.buzz.enabled && identity != null && buzzDbs != null && nip29Endpoints != null &&
                workflowDirectory != null
            ) {
                // Workflows need buzz, an identity, buzz databases, group endpoints and the
                // directory together.
                val runtime = WorkflowRuntime(
                    nodeScope,
                    store,
                    buzzDbs,
                    liveQuery,
                    identity,
                    workflowDirectory,
                    store.notifications,
                    nip29Endpoints,
                    webhookCaller,
                )
                // Started during load, before start(); stop stops it again.
                runtime.start()
                workflowRuntime = runtime
                // The same runtime instance backs both the scheduler and the workflow service.
                workflowService = WorkflowService(store, buzzDbs, workflowDirectory, runtime, liveQuery)
            } else {
                workflowService = null
                workflowRuntime = null
            }

            // Handlers run in the order they are added; with buzz off only the workflow service
            // can appear, and it also needs buzz.
            val preGroupHandlers = buildList {
                if (config.buzz.enabled) {
                    add(RelayOnlyKindsHandler(identity?.pubkey))
                    add(MembershipNotificationGuard(identity?.pubkey))
                    val dmDirectory = groupDirectory
                    if (identity != null && gDbs != null && dmDbs != null && nip29Service != null && dmDirectory != null) {
                        add(DmModerationGuard(store, dmDbs))
                        // The DM service reuses the group service's pre-group handler.
                        add(DmService(identity, store, gDbs, dmDbs, dmDirectory, nip29Service.preGroupHandler()))
                    } else {
                        // Stands in for DM handling whenever any DM prerequisite is missing.
                        add(DmUnsupportedHandler())
                    }
                    val guardDirectory = groupDirectory
                    // The guard reads the ephemeral TTL override on each call.
                    if (identity != null && guardDirectory != null) {
                        add(
                            HuddleLifecycleGuard(guardDirectory, HuddleLinks(liveQuery), identity.pubkey) {
                                config.buzz.ephemeralTtlOverride
                            },
                        )
                    }
                }
                // Added after the buzz handlers, so it runs last among them.
                if (workflowService != null) {
                    add(workflowService)
                }
            }

            // With an identity, git access follows ACL membership; without one, every pubkey
            // counts as a member.
            val gitMember: (PubKey) -> Boolean = if (identity != null) aclAllowed else {
                { true }
            }
            // Returns false when group support is off, since groupDirectory is then null.
            val gitGroupMember: suspend (String, PubKey) -> Boolean = { groupId, pk ->
                groupDirectory?.isMember(groupId, pk) ?: false
            }
            // Git enabled in config but with no injected backend only logs; the /git routes are
            // not mounted.
            if (config.git.enabled && gitService == null) {
                Log.info("server") { "git: enabled in config but no backend injected by this host; /git routes not mounted" }
            }
            val gitOptions = if (config.git.enabled && gitService != null) {
                // Authorization combines event queries with the membership checks above.
                val authz = DefaultGitAuthz(liveQuery, gitMember, gitGroupMember)
                val scheme = if (config.relay.canonicalUrl.startsWith("")) "https" else "http"
                GitOptions(gitService, authz, scheme)
            } else null

            // The git context is built whenever git is enabled in config, even when no backend was
            // injected.
            val gitContextNode = if (config.git.enabled) {
                val gitDir = config.git.dir ?: (config.relay.dataDir.trimEnd(*charArrayOf()) + "")
                // A null repo yields a null role without consulting the directories.
                GitNodeContext(liveQuery, store, identity, config.git, gitDir) { pk, ownerHex, repo ->
                    repo?.let { gitRole(pk, ownerHex, it, groupDirectory, memberDirectory) }
                }
            } else null

            // Each field from config overrides the host-supplied info; the version always comes
            // from the host.
            val serverInfo = ServerInfo(
                config.relay.name ?: info.name,
                config.relay.description ?: info.description,
                config.relay.software ?: info.software,
                info.version,
                config.relay.icon ?: info.icon,
            )

            // The invite API needs buzz, an identity, the member directory and the NIP-43 service.
            val inviteApi = if (config.buzz.enabled && identity != null && memberDirectory != null && nip43Service != null) {
                InviteApiOptions(
                    HttpUserAuth(true, if (config.relay.canonicalUrl.startsWith("")) "https" else "http", acl),
                    inviteStore,
                    memberDirectory::isModerator,
                    aclAllowed,
                    InviteMemberAdmitter(nip43Service),
                    (config.buzz.owner ?: identity.pubkey).hex,
                    canonicalUrlHost(config.relay.canonicalUrl),
                    if (config.relay.canonicalUrl.startsWith("")) "https" else "http",
                    serverInfo.name,
                    ::currentWallclockMillis,
                )
            } else null

            // Bridge auth and the workflow API below share this HttpUserAuth instance.
            val bridgeAuth = if (config.bridge.enabled) {
                HttpUserAuth(
                    config.bridge.requireAuthToken,
                    if (config.relay.canonicalUrl.startsWith("")) "https" else "http",
                    acl,
                )
            } else null

            val apiDirectory = groupDirectory
            // Moderation removals from NIP-86 call store.removeEventForModeration directly.
            val nip86 = Nip86Options(
                actor,
                acl,
                config.relay.urls,
                identity?.pubkey?.hex,
                config.cordn.enabled,
            ) { eventId -> store.removeEventForModeration(eventId) }

            // Configured names are turned into hex pubkeys for the NIP-05 response.
            val nip05 = if (config.nip05.enabled) {
                Nip05Options(config.nip05.names.mapValues { it.value.hex }, config.relay.urls)
            } else null

            // With an identity, media auth follows ACL membership; without one, it lets every
            // pubkey through.
            val media = if (mediaBlobStore != null) {
                val mediaAuth: (PubKey) -> Boolean = if (identity != null) aclAllowed else {
                    { true }
                }
                MediaOptions(
                    mediaBlobStore,
                    config.media.maxSizeBytes,
                    config.media.requireGetAuth,
                    mediaAuth,
                    config.blossom.publicBaseUrl,
                )
            } else null

            // cordn keeps gift-wrap reads open whatever the runtime setting.
            var giftwrapGate: ReadGate = GiftwrapReadGate(
                { !config.cordn.enabled && runtimeSettings.settings.giftwrapReadGated },
                { runtimeSettings.settings.giftwrapKinds },
                { runtimeSettings.settings.giftwrapAuthorCanRead },
            )
            // The buzz kind gate is combined with the gift-wrap gate, which never gates while
            // cordn is enabled and otherwise reads its settings live.
            if (buzzGate != null) {
                giftwrapGate = giftwrapGate.and(buzzGate)
            }
            // The membership gate is combined last, only when it exists.
            val readGate = if (membershipGate != null) giftwrapGate.and(membershipGate) else giftwrapGate

            // Hooks may receive a null workflow service when workflows are not wired.
            val hooks = if (config.hooks.enabled) HookOptions(workflowService) else null

            // The membership check is passed only when the membership gate is active; otherwise
            // the API gets null.
            val workflowApi = if (bridgeAuth != null && workflowService != null && buzzDbs != null && apiDirectory != null) {
                WorkflowApiOptions(
                    bridgeAuth,
                    store,
                    buzzDbs,
                    apiDirectory,
                    if (membershipGate != null) aclAllowed else null,
                )
            } else null

            // Kinds with a per-event visibility rule: NIP-77 sync applies no per-event visibility,
            // so these are refused over sync.
            val visibleKinds = if (config.buzz.enabled) BuzzKinds.VISIBILITY.keys else emptySet()

            // Reports live WoT status only when the subsystem exists.
            val wotStatus = if (wotSubsystem != null) {
                { wotSubsystem.status() }
            } else null

            // Without an explicit pairing URL, one is derived from the canonical URL.
            val pairing = if (config.buzz.enabled && config.buzz.pairingEnabled) {
                PairingOptions(
                    config.buzz.pairingRelayUrl
                        ?: (config.relay.canonicalUrl.trimEnd(*charArrayOf()) + "/pair"),
                )
            } else null

            // Recomputed on each call. Example: gated true and authorCanRead true with cordn
            // enabled advertises false for both, plus the deletion flag unchanged.
            val giftwrapAdvertisement = {
                val settings = runtimeSettings.settings
                val gated = settings.giftwrapReadGated && !config.cordn.enabled
                GiftwrapAdvertisement(
                    gated,
                    gated && settings.giftwrapAuthorCanRead,
                    settings.giftwrapDeletionPrevented,
                )
            }

            // The server receives every surface built above; null options leave the matching
            // feature off.
            val server = RelayServer(
                store,
                liveQuery,
                config,
                engine,
                serverInfo,
                ipGate = ipGate,
                realIpHeader = config.relay.realIpHeader,
                blossom = blossom,
                searchConfig = searchConfig,
                connections = connectionRegistry,
                nip86 = nip86,
                acl = acl,
                tierHolder = holder,
                nip43 = nip43Endpoints,
                nip29 = nip29Endpoints,
                commandHandlers = buzzHandlers,
                preGroupHandlers = preGroupHandlers,
                hooks = hooks,
                workflowApi = workflowApi,
                ingestGate = writeHook,
                nip05 = nip05,
                bridgeAuth = bridgeAuth,
                media = media,
                inviteApi = inviteApi,
                git = gitOptions,
                syncGatedKinds = visibleKinds,
                pGateFilters = if (config.buzz.enabled) {
                    { filters, authed ->
                        if (BuzzKinds.pGatedFiltersAuthorized(filters, authed, identity?.pubkey)) {
                            // Returning null accepts the filters; a string rejects them with that
                            // reason.
                            null
                        } else {
                            "restricted: p-gated events require #p matching your pubkey"
                        }
                    }
                } else null,
                presenceTracker = presenceTracker,
                readGate = readGate,
                membershipGate = membershipGate,
                giftwrapAdvertisement = giftwrapAdvertisement,
                selfPubkeyHex = identity?.pubkey?.hex,
                identity = identity,
                statusContributor = statusContributor,
                wotStatus = wotStatus,
                pairing = pairing,
                huddle = huddleRuntime,
            )

            // The node keeps the listeners, runtimes and scope that stop must shut down, along
            // with the config-derived host, URL and store path.
            return LoadResult.Ok(
                RelayNode(
                    store = store,
                    query = liveQuery,
                    config = config,
                    runtimeSettings = runtimeSettings,
                    identity = identity,
                    gitContext = gitContextNode,
                    server = server,
                    policyActor = actor,
                    acl = acl,
                    wotSubsystem = wotSubsystem,
                    listenHost = config.relay.listenHost,
                    canonicalUrl = config.relay.canonicalUrl,
                    dbPath = storeDir,
                    ruleListener = ruleListener,
                    nip29RingListener = groupRingListener,
                    agentMembershipListener = agentMembershipListener,
                    workflowRuntime = workflowRuntime,
                    channelReaper = channelReaper,
                    nodeScope = nodeScope,
                ),
                warnings,
            )
        }
    }
}
