package tools.relay.newlay.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.defaultheaders.DefaultHeaders
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.AclSnapshot
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.EffectiveProfile
import tools.relay.newlay.policy.IpGate
import tools.relay.newlay.policy.ProfileFold
import tools.relay.newlay.policy.TierHolder
import tools.relay.newlay.policy.acl.RelayMeta
import tools.relay.newlay.policy.config.RelayConfig
import tools.relay.newlay.server.huddle.HuddleRuntime
import tools.relay.newlay.server.huddle.huddleRoutes
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.SearchConfig
import tools.relay.newlay.store.Store

/**
 * The Ktor/CIO websocket + HTTP shell: serves the relay websocket on `/`, the
 * NIP-11 information document on `GET /`, and the optional management, bridge,
 * media, git, pairing, huddle and Blossom routes.
 *
 * The per-connection receive loop lives in [ConnectionLoop].
 */
class RelayServer(
    private val store: Store,
    private val query: EventQuery,
    config: RelayConfig,
    /** Injected relay policy. */
    private val policy: RelayPolicy = RelayPolicy.AcceptAll,
    private val info: ServerInfo = ServerInfo(),
    host: String = config.relay.listenHost,
    port: Int = config.relay.listenPort,
    verifyParallelism: Int = availableCores().coerceAtLeast(1),
    /** Optional per-IP connection/rate guardrail. null = no gate (the default). */
    private val ipGate: IpGate? = null,
    /** Optional header trusted for the client IP (e.g. "X-Forwarded-For"). */
    private val realIpHeader: String? = null,
    /** Wall-clock source shared by the gates, status and routes. */
    private val wallclockMillis: () -> Long = ::currentWallclockMillis,
    /** Optional Blossom blob surface; also drives the background sweep. */
    private val blossom: BlossomOptions? = null,
    searchConfig: SearchConfig = SearchConfig(),
    internal val negSessions: NegSessionManager = NegSessionManager(),
    private val connections: ConnectionRegistry? = null,
    /** Optional NIP-86 management surface; null = NIP-86 disabled (the default). */
    private val nip86: Nip86Options? = null,
    private val acl: AclSnapshotHolder? = null,
    private val tierHolder: TierHolder? = null,
    /** Optional NIP-43 membership surface. null = NIP-43 membership off. */
    private val nip43: Nip43Endpoints? = null,
    /** Optional NIP-29 group state/control handlers. */
    private val nip29: Nip29Endpoints? = null,
    private val commandHandlers: List<CommandHandler> = emptyList(),
    /** Handlers run before the NIP-29 stage. */
    private val preGroupHandlers: List<CommandHandler> = emptyList(),
    /** Optional operator-defined webhook routes. */
    private val hooks: HookOptions? = null,
    /** Optional workflow API routes. */
    private val workflowApi: WorkflowApiOptions? = null,
    /** Optional ingest acceptance gate. */
    private val ingestGate: ((Event, ConnectionContext) -> String?)? = null,
    /** Optional NIP-05 identity routes. */
    private val nip05: Nip05Options? = null,
    /** Optional authenticated HTTP bridge. */
    private val bridgeAuth: HttpUserAuth? = null,
    /** Optional media routes. */
    private val media: MediaOptions? = null,
    /** Optional invite API routes. */
    private val inviteApi: InviteApiOptions? = null,
    /** Optional git routes; also adds NIP-34 to the advertised NIPs. */
    private val git: GitOptions? = null,
    /** Kinds gated for sync. */
    private val syncGatedKinds: Set<Int> = emptySet(),
    /** Optional filter gate for REQs. */
    private val pGateFilters: ((List<Filter>, Set<PubKey>) -> String?)? = null,
    /** Optional presence tracker. */
    private val presenceTracker: PresenceTracker? = null,
    /** Read gate for connections; [ReadGate.OPEN] by default. */
    private val readGate: ReadGate = ReadGate.OPEN,
    /** Optional NIP-43 membership gate. */
    private val membershipGate: RelayMembershipGate? = null,
    /** Optional NIP-11 gift-wrap advertisement projection. */
    private val giftwrapAdvertisement: (() -> GiftwrapAdvertisement?)? = null,
    /** Operator pubkey exposed as NIP-11 `self`; null omits the field. */
    private val selfPubkeyHex: String? = null,
    /** Relay identity handed to the bridge. */
    private val identity: RelayIdentity? = null,
    /** Optional status contributor. */
    private val statusContributor: StatusContributor? = null,
    /** Optional WoT status for the status output. */
    private val wotStatus: (() -> WotStatus?)? = null,
    /** Optional connect-token pairing surface. */
    private val pairing: PairingOptions? = null,
    /** Optional huddle runtime; null = no huddle routes. */
    private val huddle: HuddleRuntime? = null,
    /** Outbound bounds such as the socket queue capacity. */
    private val outbound: OutboundOptions = OutboundOptions(),
) {
    // SupervisorJob keeps one failing child, such as a fan-out job or the Blossom sweep, from
    // cancelling its siblings.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Captured once at construction and handed to the status options.
    private val startedAtMillis = wallclockMillis()

    private val registry = SubscriptionRegistry(
        scope = scope,
        notifications = store.notifications,
        searchConfig = searchConfig,
    )

    /** Bounds concurrent event verification across all connections. */
    private val verifyPermits = Semaphore(verifyParallelism)

    /** Connect-token pairing state only when the surface is configured; the
     *  no-pairing path allocates nothing and adds no route. */
    private val pairingState: PairingRelayState? =
        pairing?.let { PairingRelayState(it.limits, it.wallclockMillis ?: wallclockMillis) }

    /** The shared event-ingest pipeline used by websocket connections and the bridge. */
    internal val ingest = EventIngest(
        store = store,
        registry = registry,
        policy = policy,
        verifyPermits = verifyPermits,
        nip43 = nip43,
        nip29 = nip29,
        preGroupHandlers = preGroupHandlers,
        commandHandlers = commandHandlers,
        presenceTracker = presenceTracker,
        ingestGate = ingestGate,
        membershipGate = membershipGate,
    )

    // This is a Long, so ids do not wrap within any realistic connection count. It is only touched
    // under connIdMutex.
    private var nextConnId = 0L
    private val connIdMutex = kotlinx.coroutines.sync.Mutex()

    private val staticSnapshot = AclSnapshot.fromConfig(config)
    private val baseProfile = config.baseProfile
    private val powBumpStep = config.powBumpStep
    // This is folded once at construction. liveAnonProfile returns it unchanged when there is no
    // tier holder, and the websocket frame ceiling always uses it.
    private val anonProfile = ProfileFold.fold(
        baseProfile,
        staticSnapshot.resolveAnonymous(),
        null,
        behaviorMultiplier = 1.0,
        powBumpStep = powBumpStep,
    )
    private val defaultTierName = config.defaultTier
    private val statusEnabled = config.status.enabled
    private val statusOptions = StatusOptions(
        store = store,
        query = query,
        software = info.software,
        version = info.version,
        selfPubkeyHex = selfPubkeyHex,
        startedAtMillis = startedAtMillis,
        wallclockMillis = wallclockMillis,
        nip29Enabled = nip29 != null,
        nip43Enabled = nip43 != null,
        nip86Enabled = nip86 != null,
        wotEnabled = wotStatus != null,
        searchEnabled = config.search.indexedKinds.isNotEmpty(),
        blobCount = blossom?.let { options -> { options.blobStore.blobCount() } },
        statusContributor = statusContributor,
        wotStatus = wotStatus,
    )

    /**
     * The profile applied to anonymous clients: the default tier looked up live
     * in the holder, or the boot-time anonymous fold when there is no holder.
     */
    private fun liveAnonProfile(): EffectiveProfile {
        // With a holder, the default tier is looked up on every call, so tier edits show up
        // without a restart.
        val held = tierHolder
            ?: return anonProfile // no holder: the boot-time (immutable) anonymous fold
        // An unknown defaultTierName gives null here, and the fold then runs with no tier over
        // baseProfile.
        val defaultTier = held.byName[defaultTierName]
        return ProfileFold.fold(baseProfile, defaultTier, null, behaviorMultiplier = 1.0, powBumpStep = powBumpStep)
    }

    /**
     * The profile of the highest-rank tier (or the anonymous resolution when
     * there is none), advertised in NIP-11 as the best case. Live, like
     * [liveAnonProfile].
     */
    private fun liveBestProfile(): EffectiveProfile {
        // The holder's tiers win over the config snapshot, so the advertised best case follows
        // live tier edits.
        val tiers = tierHolder?.tiers ?: staticSnapshot.tiersByName.values.toList()
        val best = ProfileFold.highestRankTier(tiers)
        // When no tier has a rank to pick, the anonymous resolution is advertised as the best
        // case, so the best and anonymous limits match.
        val tier = best ?: staticSnapshot.resolveAnonymous()
        return ProfileFold.fold(baseProfile, tier, null, behaviorMultiplier = 1.0, powBumpStep = powBumpStep)
    }

    /** NIP-11 document JSON, built from the anonymous and best profiles. */
    fun nip11Json(): String {
        // name/description/icon come from the held ACL snapshot's relay meta,
        // falling back to [info].
        val meta = acl?.snapshot?.relayMeta ?: RelayMeta()
        // Only name and description can be overridden from the ACL meta. Software and version
        // always come from info.
        val infoForDoc = ServerInfo(
            name = meta.name ?: info.name,
            description = meta.description ?: info.description,
            software = info.software,
            version = info.version,
        )
        // nowMs is taken per call, so time-dependent limitation fields reflect the moment of the
        // request.
        return renderNip11(
            info = infoForDoc,
            anonProfile = liveAnonProfile(),
            bestProfile = liveBestProfile(),
            nowMs = wallclockMillis(),
            icon = meta.icon ?: info.icon,
            selfPubkeyHex = selfPubkeyHex,
            giftwrap = giftwrapAdvertisement?.invoke(),
            supportedNips = advertisedNips,
            pairingRelayUrl = pairing?.advertisedUrl,
        )
    }

    /** When git is configured, advertise NIP-34 in addition to the core. */
    private val advertisedNips: List<Int> =
        if (git != null) (SUPPORTED_NIPS + 34).sorted() else SUPPORTED_NIPS

    private val server = embeddedServer(CIO, port = port, host = host) { module() }

    private fun Application.module() {
        install(DefaultHeaders)
        install(RelayCors)
        install(WebSockets) {
            pingPeriodMillis = 30_000
            // Frame ceiling follows the anonymous profile's max message length.
            maxFrameSize = anonProfile.maxMessageLength.toLong()
            channels { outgoing = bounded(outbound.socketQueueCapacity) }
        }
        // This runs in the Plugins phase, before routing, so a refused upgrade never reaches the
        // websocket handler and never takes a connection id.
        intercept(ApplicationCallPipeline.Plugins) {
            val gate = ipGate ?: return@intercept // no gate configured - allow everything
            val isWebsocketUpgrade = call.request.headers[HttpHeaders.Upgrade]
                ?.contains("websocket", ignoreCase = true) == true
            // Only websocket upgrades to "/" are counted. Plain HTTP requests and upgrades to
            // other paths such as "/pair" pass through untouched.
            if (!isWebsocketUpgrade || call.request.path() != "/") return@intercept
            // An Allowed decision takes a slot in the gate. The finally block in the "/" websocket
            // handler gives it back; an upgrade that the route does not accept never reaches that
            // handler, so any answer other than 101 gives the slot back here.
            val ip = clientIp(call, realIpHeader)
            when (gate.tryConnect(ip, wallclockMillis())) {
                IpGate.ConnectDecision.Allowed -> try {
                    proceed()
                } finally {
                    if (call.response.status() != HttpStatusCode.SwitchingProtocols) gate.disconnect(ip, wallclockMillis())
                }
                IpGate.ConnectDecision.Blocked -> {
                    call.respondText("blocked: your IP is not allowed on this relay\n", status = HttpStatusCode.Forbidden)
                    // finish() stops the pipeline after the error reply, so routing never sees the
                    // call.
                    finish()
                }
                IpGate.ConnectDecision.TooManyConnections -> {
                    call.respondText("rate-limited: too many open connections from your IP\n", status = HttpStatusCode.TooManyRequests)
                    finish()
                }
                IpGate.ConnectDecision.AttemptRateExceeded -> {
                    call.respondText("rate-limited: connection attempts too fast; slow down\n", status = HttpStatusCode.TooManyRequests)
                    finish()
                }
            }
        }
        // /pair connection cap: answers 503 when no pairing connection slot is
        // free. Registered after the IpGate interceptor.
        intercept(ApplicationCallPipeline.Plugins) {
            val gate = pairingState ?: return@intercept
            val isWebsocketUpgrade = call.request.headers[HttpHeaders.Upgrade]
                ?.contains("websocket", ignoreCase = true) == true
            // This only checks "/pair" upgrades. The "/" relay socket is left to the IpGate
            // interceptor above.
            if (!isWebsocketUpgrade || call.request.path() != "/pair") return@intercept
            if (!gate.tryAcquireConn()) {
                // The 503 carries an empty body.
                call.respondText("", status = HttpStatusCode.ServiceUnavailable)
                finish()
                return@intercept
            }
            // PairingConnection frees the slot; an upgrade that the route does not accept never
            // reaches it, so any answer other than 101 frees the slot here.
            try {
                proceed()
            } finally {
                if (call.response.status() != HttpStatusCode.SwitchingProtocols) gate.releaseConn()
            }
        }
        routing {
            webSocket("/") {
                // The mutex makes ids unique across concurrent upgrades. The first connection gets
                // 1 because of the pre-increment.
                val connId = connIdMutex.withLock { ++nextConnId }
                // This uses the same header rule as the interceptor, so disconnect() is called
                // with the IP that tryConnect() counted.
                val clientIp = clientIp(call, realIpHeader)
                // The try covers every way the loop ends, including a normal close, an exception
                // or cancellation, so the gate slot is always released.
                try {
                    ConnectionLoop(
                        connId = connId,
                        remoteHost = clientIp,
                        session = this,
                        query = query,
                        registry = registry,
                        policy = policy,
                        ingest = ingest,
                        verifyPermits = verifyPermits,
                        negSessions = negSessions,
                        connections = connections,
                        nip43 = nip43,
                        nip29 = nip29,
                        readGate = readGate,
                        membershipGate = membershipGate,
                        pGateFilters = pGateFilters,
                        syncGatedKinds = syncGatedKinds,
                        huddle = huddle,
                        options = outbound,
                    ).run()
                } finally {
                    // Release the IP gate's connection slot however the loop ends.
                    ipGate?.disconnect(clientIp, wallclockMillis())
                }
            }

            // The NIP-86 routes get status options only when status is enabled in config;
            // otherwise they get null.
            nip86?.let { nip86Routes(it, if (statusEnabled) statusOptions else null, blossom, wallclockMillis) }

            // GET /: an application/nostr+json Accept gets the information
            // document; everything else gets the plain-text landing line.
            get("/") {
                // A missing Accept header becomes "", which falls through to the plain-text
                // landing line.
                val accept = call.request.headers[HttpHeaders.Accept].orEmpty()
                // This is a substring match, so an Accept such as "application/nostr+json,
                // text/html;q=0.5" still gets the JSON document.
                if (accept.contains(NOSTR_JSON_MEDIA_TYPE)) {
                    call.respondText(nip11Json(), NOSTR_JSON_CONTENT_TYPE)
                } else {
                    // The landing line always uses info, not the ACL meta that nip11Json applies.
                    call.respondText(
                        "${info.name} — ${info.description} (${info.software} ${info.version})\n" +
                            "This is a nostr relay; connect via websocket.\n",
                    )
                }
            }
            // Health routes receive nip11Json as a function, so they render the live document on
            // each call.
            healthRoutes { nip11Json() }
            nip05?.let { nip05Routes(it) }
            bridgeAuth?.let {
                bridgeRoutes(
                    BridgeOptions(
                        ingest = ingest,
                        query = query,
                        policy = policy,
                        auth = it,
                        nip29 = nip29,
                        readGate = readGate,
                        membershipGate = membershipGate,
                        pGateFilters = pGateFilters,
                        wallclockMillis = wallclockMillis,
                        realIpHeader = realIpHeader,
                        identity = identity,
                        presence = presenceTracker,
                    ),
                )
            }

            hooks?.let { hookRoutes(it) }

            workflowApi?.let { workflowApiRoutes(it, wallclockMillis) }
            media?.let { mediaRoutes(it, wallclockMillis) }
            inviteApi?.let { inviteRoutes(it) }
            git?.let { gitRoutes(it, wallclockMillis) }

            // Connect-token pairing routes, only when pairing is configured.
            if (pairing != null && pairingState != null) {
                pairingRoutes(pairingState, pairing.limits, pairing.wallclockMillis ?: wallclockMillis)
            }

            // Huddle signaling, independent of [pairing].
            huddle?.let { huddleRoutes(it) }

            // Blossom routes are registered last. They also take realIpHeader so client IPs
            // resolve the same way as on the websocket.
            blossom?.let { blossomRoutes(it, wallclockMillis, realIpHeader) }
        }
    }

    // Returns this so construction and start can be chained.
    fun start(): RelayServer {
        // Non-blocking start; the bound port is available through [resolvedPort].
        server.start(wait = false)
        // Blossom background sweep: each tick GCs orphaned blobs past the grace
        // period, then runs the CORDN maintenance. Failures are swallowed — a
        // bad tick just skips.
        blossom?.let { options ->
            scope.launch {
                // The delay comes first, so the first sweep runs one full interval after start,
                // not at startup. The loop ends when scope.cancel() in stop() interrupts the
                // delay.
                while (true) {
                    delay(options.gcIntervalMillis)
                    try {
                        // gcOrphans is moved onto blockingQueryDispatcher so a slow blob store
                        // does not tie up the Default threads shared with the fan-out.
                        withContext(blockingQueryDispatcher) { options.blobStore.gcOrphans(options.gcGraceMillis) }
                    } catch (e: Exception) {
                        // skip this tick's GC
                    }
                    // NIP-CORDN maintenance tick.
                    try {
                        // Maintenance runs even when the GC step above threw, because each step
                        // has its own catch.
                        runCordnMaintenance(options, wallclockMillis())
                    } catch (e: Exception) {
                        // skip this tick's maintenance
                    }
                }
            }
        }
        return this
    }

    /** Suspends until the engine's connectors are resolved and returns the
     *  first one's port (useful with `port = 0`). */
    suspend fun resolvedPort(): Int = server.engine.resolvedConnectors().first().port

    // gracePeriodMillis lets in-flight requests finish; timeoutMillis bounds the whole engine
    // stop.
    fun stop(gracePeriodMillis: Long = 250, timeoutMillis: Long = 2_000) {
        // The engine stops first, so no new connections or requests arrive while the registry and
        // scope are torn down.
        server.stop(gracePeriodMillis, timeoutMillis)
        // registry was built on this scope, so it is stopped first while the parent scope is still
        // live. Only then is the whole scope cancelled.
        registry.stop() // cancel the fan-out children BEFORE their parent scope
        scope.cancel()
    }

    companion object {
        const val NOSTR_JSON_MEDIA_TYPE = "application/nostr+json"
        /**
         * This builds application/nostr+json from the media-type constant, so the response type
         * and the Accept match in GET "/" cannot drift apart.
         */
        val NOSTR_JSON_CONTENT_TYPE = ContentType("application", NOSTR_JSON_MEDIA_TYPE.substringAfter('/'))

        /** NIPs implemented by this relay — exposed in the NIP-11 document. */
        val SUPPORTED_NIPS = listOf(1, 9, 11, 29, 40, 42, 43, 45, 50, 70, 77, 86, 65535)

        /**
         * Renders the NIP-11 information document; [nip11Json] supplies the
         * live values.
         */
        internal fun renderNip11(
            info: ServerInfo,
            anonProfile: EffectiveProfile,
            bestProfile: EffectiveProfile,
            nowMs: Long,
            icon: String? = null,
            selfPubkeyHex: String? = null,
            giftwrap: GiftwrapAdvertisement? = null,
            supportedNips: List<Int> = SUPPORTED_NIPS,
            pairingRelayUrl: String? = null,
        ): String = buildJsonObject {
            put("name", info.name)
            put("description", info.description)
            // NIP-11: optional icon URL, omitted when absent.
            if (icon != null) put("icon", icon)
            put("software", info.software)
            put("version", info.version)
            // NIP-11 "self": the operator pubkey, omitted when unset.
            if (selfPubkeyHex != null) put("self", selfPubkeyHex)
            // Pairing relay URL, omitted when unset.
            if (pairingRelayUrl != null) put("pairing_relay_url", pairingRelayUrl)
            // Entries appear in list order. SUPPORTED_NIPS is ascending, and advertisedNips
            // re-sorts after adding 34, so 34 lands between 29 and 40.
            putJsonArray("supported_nips") { supportedNips.forEach { add(it) } }
            put("limitation", LimitsRenderer.nip11Limitation(anonProfile, bestProfile, nowMs))
            // Gift-wrap read privacy and deletion handling.
            if (giftwrap != null) {
                put("gift_wrap", buildJsonObject {
                    put(
                        "read_privacy",
                        when {
                            // Order matters. When reads are not gated, "open" wins even if
                            // authorCanRead is set.
                            !giftwrap.readGated -> "open"
                            giftwrap.authorCanRead -> "recipient_or_author"
                            else -> "recipient_gated"
                        },
                    )
                    // deletionPrevented = true gives "prevent"; false gives "honor".
                    put("deletion", if (giftwrap.deletionPrevented) "prevent" else "honor")
                })
            }
        }.toString()
    }
}
