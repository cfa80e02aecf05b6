package tools.relay.newlay.cordn.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.client.BackoffPolicy
import tools.relay.newlay.client.ClientAuth
import tools.relay.newlay.client.OkResult
import tools.relay.newlay.client.RelayPeer
import tools.relay.newlay.client.RelayPeerConfig
import tools.relay.newlay.client.SubscriptionItem
import tools.relay.newlay.cordn.protocol.GiftWrap
import tools.relay.newlay.cordn.protocol.McpRouter
import tools.relay.newlay.cordn.service.CoordinatorService
import tools.relay.newlay.cordn.service.RequestContext
import tools.relay.newlay.cordn.storage.CordnStorage
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.crypto.Schnorr

/**
 * A cordn coordinator. Connects outbound to a relay (plus any [remoteRelayUrls]), subscribes
 * to kind `25910` requests and gift wraps (kinds `1059`/`21059`) addressed to this coordinator,
 * unwraps them with the coordinator's seckey, dispatches through the [McpRouter], and publishes
 * the response back on the peer the request arrived on. `notifications/progress` frames without
 * an id are routed to oversized-transfer reassembly or to the open streams.
 */
class CordnRuntime(
    /** Signing identity. */
    private val identity: RelayIdentity,
    /** The coordinator's raw 32-byte secret key, used for [GiftWrap.unwrap]; the same key [identity] signs with. */
    private val seckey32: ByteArray,
    private val service: CoordinatorService,
    private val storage: CordnStorage,
    private val router: McpRouter,
    /** The relay URL to connect outbound to. */
    private val relayUrl: String,
    /** The relay's canonical URL, signed into the NIP-42 `relay` tag when authenticating to [relayUrl]. */
    private val canonicalUrl: String,
    /** Other relays to also listen on; responses publish back to the peer a request arrived on. */
    private val remoteRelayUrls: List<String> = emptyList(),
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long,
    private val log: (String) -> Unit = {},
    private val peerConfig: RelayPeerConfig = RelayPeerConfig(),
    /** Idle timeout and probe timeout for streaming subscriptions. */
    streamIdleTimeoutMs: Long = 60_000L,
    streamProbeTimeoutMs: Long = 60_000L,
    /** Lifetime of stored (kind `1059`) response wraps, written as a NIP-40 expiration tag. */
    private val storedResponseTtlSeconds: Long = 30L * 86_400L,
    /** Largest plaintext a single wrap may carry. */
    private val maxWrapPlaintextBytes: Int = 65_535,
) {
    /** Event ids already handled — suppresses duplicate delivery across peers and replays. */
    private class LruSet(private val capacity: Int) {
        private val set = LinkedHashSet<EventId>()
        /** returns true if the id was newly added (not a dup). */
        fun add(id: EventId): Boolean {
            if (!set.add(id)) return false
            // LinkedHashSet keeps insertion order and a repeated add does not move an id, so this
            // evicts the earliest-inserted id, not the least recently seen one.
            if (set.size > capacity) { val it = set.iterator(); it.next(); it.remove() }
            return true
        }
    }
    private val backoff = BackoffPolicy(baseMillis = 1_000, capMillis = 60_000)
    private val seen = LruSet(5_000)

    /** Capability tags (`support_*`) each client advertised, keyed by its pubkey. */
    private val clientCaps = HashMap<PubKey, MutableSet<String>>()

    /** Clients that were already handed [DISCOVERY_TAGS]; checked and updated under [advertisedLock]. */
    private val advertisedTo = LinkedHashSet<PubKey>()
    private val advertisedLock = Mutex()
    private val oversized = OversizedReceiver(nowMillis = nowMillis)

    /** Connected peers (peers.first() is the local/primary one). */
    private var peers: List<RelayPeer> = emptyList()
    private var pumps: List<Job> = emptyList()
    private val inboundLock = Mutex()

    /** Streaming subscriptions owned by this coordinator; drained in [stop] before the pumps die. */
    private val streams = StreamManager(
        storage, service, scope,
        idleTimeoutMs = streamIdleTimeoutMs,
        probeTimeoutMs = streamProbeTimeoutMs,
        log = log,
    )

    /** Hook run before each stream frame is published (tests only). */
    internal var beforeStreamFrameForTest: (suspend (JsonObject) -> Unit)? = null

    /** Number of live streaming subscriptions. */
    val activeStreams: Int get() = streams.activeCount

    /** Throttle for bad-signature warnings — log the first of a burst, count the repeats. */
    private var badSigLoggedAt = Long.MIN_VALUE
    private var badSigSuppressed = 0
    private fun logBadSignature(p: RelayPeer, event: Event) {
        val now = nowMillis()
        // The MIN_VALUE sentinel makes the first bad signature always log and keeps now minus it
        // from overflowing.
        if (badSigLoggedAt != Long.MIN_VALUE && now - badSigLoggedAt < BAD_SIG_LOG_INTERVAL_MS) {
            badSigSuppressed++
            return
        }
        // Repeats swallowed during the window are reported on the next line that does get logged.
        val suppressed = if (badSigSuppressed > 0) " (+$badSigSuppressed more since the last line)" else ""
        log(
            "cordn dropped request with a bad signature from ${event.pubkey.hex.take(12)} via ${p.url}" +
                suppressed
        )
        badSigLoggedAt = now
        badSigSuppressed = 0
    }
    var requestsHandled = 0L
        private set

    fun start() {
        service.subscribeHandler = { inputs, ctx ->
            streams.openAndAwait(ctx.clientPubkey.hex, inputs, ctx.progressToken!!, ctx.stream!!)
        }
        service.onGroupMessagePosted = { streams.onMessagePosted(it) }
        // The primary peer signs canonicalUrl into AUTH; each extra peer signs its own URL.
        val primary = RelayPeer(relayUrl, peerConfig, auth = authFor { canonicalUrl })
        val extra = remoteRelayUrls.map { u -> RelayPeer(u, peerConfig, auth = authFor { it }) }
        peers = listOf(primary) + extra
        // One pump per peer.
        pumps = peers.map { peer -> scope.launch { pumpLoop(peer) } }
        log(
            "cordn coordinator listening as ${identity.pubkey.hex}" +
                if (extra.isEmpty()) "" else
                    " on the local relay + ${extra.size} more: ${remoteRelayUrls.joinToString()}"
        )
    }

    /** A NIP-42 AUTH signer whose `relay` tag is [relayTag] of the URL being authenticated to. */
    private fun authFor(relayTag: (url: String) -> String): ClientAuth = object : ClientAuth {
        override fun authEvent(relayUrl: String, challenge: String) = identity.signEvent(
            createdAt = nowMillis() / 1000, kind = 22242,
            tags = listOf(listOf("relay", relayTag(relayUrl)), listOf("challenge", challenge)),
            content = "",
        )
    }

    suspend fun stop() {
        // Streams stop first and peers close last, so stream shutdown still has live peers;
        // runCatching keeps one failing close from skipping the rest.
        streams.stopAll()
        pumps.forEach { it.cancel() }
        pumps = emptyList()
        peers.forEach { runCatching { it.close() } }
        peers = emptyList()
    }

    /** Publish an arbitrary event via the primary relay (for tests / send paths that need no response). */
    suspend fun publish(event: Event): OkResult =
        peers.firstOrNull()?.publish(event) ?: error("cordn runtime not started")

    /**
     * Maintain one peer's #p-mention subscription, routing every delivered event through the
     * shared inbound lock; resubscribes with backoff when the subscription ends or fails.
     */
    private suspend fun pumpLoop(p: RelayPeer) {
        var failures = 0
        while (scope.isActive) {
            try {
                val flow = p.subscribe(
                    listOf(
                        Filter(
                            kinds = listOf(25910, 1059, 21059),
                            tags = mapOf('p' to listOf(identity.pubkey.hex)),
                            since = nowMillis() / 1000,
                        )
                    ),
                )
                flow.collect { item ->
                    if (item is SubscriptionItem.Event) {
                        // Any delivered event resets the count, so after a productive subscription
                        // ends the next wait uses step 1.
                        failures = 0
                        // One lock across all peers serializes every access to seen, clientCaps,
                        // advertisedTo and oversized from the pumps.
                        inboundLock.withLock { routeInboundLocked(p, item.event) }
                    }
                }
            } catch (e: Exception) {
                log("cordn pump error: ${e.message}")
            }
            // Counted even when the flow completes normally, so a closed subscription also waits
            // before resubscribing.
            failures++
            if (!scope.isActive) break
            delay(backoff.delayMillis(failures.coerceAtLeast(1)))
        }
    }

    internal suspend fun injectInboundForTest(outer: Event) = routeInbound(peers.first(), outer)

    /** Handle one inbound event [outer] that arrived on [p], serialized by [inboundLock]. */
    private suspend fun routeInbound(p: RelayPeer, outer: Event) = inboundLock.withLock { routeInboundLocked(p, outer) }

    private suspend fun routeInboundLocked(p: RelayPeer, outer0: Event) {
        var outer = outer0
        val wrapKind: Int? = when (outer.kind) {
            1059, 21059 -> {
                // The wrap id is checked before unwrapping, so a redelivered wrap never reaches
                // decryption.
                if (!seen.add(outer.id)) return
                val unwrapped = GiftWrap.unwrap(outer, seckey32) ?: return // not for us (or unparseable)
                if (unwrapped.inner.kind != 25910) return
                // The inner id is recorded too, so the same request sent in different wraps or via
                // several peers is handled once.
                if (!seen.add(unwrapped.inner.id)) return
                outer = unwrapped.inner
                unwrapped.wrapKind
            }
            25910 -> {
                // Bare requests carry their own signature, so verify it before anything else.
                if (!Schnorr.verify(outer)) { logBadSignature(p, outer); return }
                // Recorded only after the signature passes, so a badly signed copy cannot block
                // the genuine event with the same id.
                if (!seen.add(outer.id)) return
                null
            }
            else -> return
        }
        if (outer.pubkey == identity.pubkey) return // our own publish echoed back
        // Record the client's advertised capability tags.
        val supportTags = outer.tags.filter { t -> t.size == 1 && t[0].startsWith("support_") }
        if (supportTags.isNotEmpty()) {
            // Wholesale clearing bounds memory; afterwards oversizedOk stays false for a client
            // until it advertises support_oversized_transfer again.
            if (clientCaps.size > 5_000) clientCaps.clear()
            clientCaps.getOrPut(outer.pubkey) { LinkedHashSet() }
                .addAll(supportTags.map { t -> t[0] })
        }
        val parsed = runCatching { Json.parseToJsonElement(outer.content) as? JsonObject }.getOrNull()
        // A method that is not a JSON string is treated as absent.
        val method = (parsed?.get("method") as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A notifications/progress frame without an id is a notification, not a request:
        // it is either an oversized-transfer fragment or belongs to an open stream.
        val hasId = parsed?.get("id") != null && parsed["id"] !is JsonNull
        if (parsed != null && method == "notifications/progress" && !hasId) {
            // Progress notifications without an object params are dropped silently.
            val params = parsed["params"] as? JsonObject ?: return
            when (val outcome = oversized.onFrame(outer.pubkey.hex, params)) {
                OversizedReceiver.Outcome.NotAFrame -> streams.routeInbound(outer.pubkey.hex, params)
                OversizedReceiver.Outcome.Buffered -> Unit
                is OversizedReceiver.Outcome.Failed ->
                    log("cordn oversized transfer from ${outer.pubkey.hex.take(12)} failed: ${outcome.reason}")
                is OversizedReceiver.Outcome.Started -> {
                    // Sending a fragmented request proves the client handles oversized transfers.
                    clientCaps.getOrPut(outer.pubkey) { LinkedHashSet() }
                        .add("support_oversized_transfer")
                    // Published in a separate coroutine so the inbound lock is not held during the
                    // relay round trip.
                    scope.launch { publishNotification(p, outer, wrapKind, Cep22.acceptFrame(outcome.progressToken)) }
                }
                is OversizedReceiver.Outcome.Completed -> {
                    log("cordn oversized request reassembled from ${outer.pubkey.hex.take(12)} (${outcome.requestJson.length} chars)")
                    scope.launch { handleRequest(p, outer, wrapKind, outcome.requestJson) }
                }
            }
            return
        }
        // Handling runs in its own coroutine so the inbound lock is released before the router is
        // called and the pump keeps draining.
        scope.launch { handleRequest(p, outer, wrapKind) }
    }

    /** [DISCOVERY_TAGS] for the first response to [recipient], nothing afterwards. */
    private suspend fun discoveryTagsFor(recipient: PubKey): List<List<String>> = advertisedLock.withLock {
        if (recipient in advertisedTo) {
            emptyList()
        } else {
            // After a clear every client is treated as new and gets DISCOVERY_TAGS once more.
            if (advertisedTo.size > 5_000) advertisedTo.clear()
            advertisedTo.add(recipient)
            DISCOVERY_TAGS
        }
    }

    private suspend fun handleRequest(
        p: RelayPeer,
        outer: Event,
        wrapKind: Int?,
        requestJson: String = outer.content,
    ) {
        val ctx = RequestContext(outer.pubkey, outer)
        // Only the stream publisher gets the test hook; the final reply publisher is built without
        // it.
        ctx.stream = publisherFor(p, outer, wrapKind, beforeStreamFrameForTest)
        val responseJson = try {
            router.handle(requestJson, ctx)
        } catch (e: Exception) {
            log("cordn handler error for ${outer.id.hex.take(12)}: ${e.message}")
            return
        } ?: return
        requestsHandled++
        // Responses echo the request's JSON-RPC id (JsonNull when it has none).
        val id = runCatching { Json.parseToJsonElement(requestJson) }.getOrNull()
            ?.let { it as? JsonObject }?.get("id") ?: JsonNull
        val publisher = publisherFor(p, outer, wrapKind)
        val oversizedOk = clientCaps[outer.pubkey]?.contains("support_oversized_transfer") == true
        publisher.reply(responseJson, ctx.responseTags, id, ctx.progressToken, oversizedOk)
    }

    /** Publish one event, retrying after each delay in [RATE_LIMIT_RETRY_DELAYS_MS] while the relay answers `rate-limited:`. */
    private suspend fun publishRetrying(p: RelayPeer, e: Event): OkResult {
        var ok = p.publish(e)
        for (ms in RATE_LIMIT_RETRY_DELAYS_MS) {
            // Only rate-limited rejections are retried: at most five attempts with 3,750 ms of
            // waiting in total, and the last result is returned even if rejected.
            if (ok.accepted || !ok.message.startsWith("rate-limited:")) break
            delay(ms); ok = p.publish(e)
        }
        return ok
    }

    /** A NIP-40 `expiration` tag for stored (kind `1059`) wraps; none for other wrap kinds. */
    private fun storedWrapExpiration(wrapKind: Int): List<List<String>> {
        if (wrapKind != 1059) return emptyList()
        // With the default TTL of 30 × 86,400 = 2,592,000 s, a wrap created at second 1,000
        // expires at second 2,593,000.
        val expAt = nowMillis() / 1000 + storedResponseTtlSeconds
        return listOf(listOf("expiration", expAt.toString()))
    }

    /** A publisher for responses and notifications to one request, sent back on [p]. */
    private fun publisherFor(
        p: RelayPeer,
        outer: Event,
        wrapKind: Int?,
        beforePublish: (suspend (JsonObject) -> Unit)? = null,
    ): NotificationPublisher = NotificationPublisher(
        identity, outer, wrapKind,
        { nowMillis() / 1000 },
        maxWrapPlaintextBytes,
        { if (wrapKind != null) storedWrapExpiration(wrapKind) else emptyList() },
        { discoveryTagsFor(outer.pubkey) },
        DISCOVERY_TAGS,
        { publishRetrying(p, it) },
        beforePublish,
        log,
    )

    /** Publish one standalone notification frame in reply to [outer]; failures are logged. */
    private suspend fun publishNotification(p: RelayPeer, outer: Event, wrapKind: Int?, notification: JsonObject) {
        try { publisherFor(p, outer, wrapKind).publish(notification) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("cordn notification publish failed: ${e.message}") }
    }

    private companion object {
        /** Delays between retries of a publish the relay rejected as `rate-limited:`. */
        val RATE_LIMIT_RETRY_DELAYS_MS = listOf(250L, 500L, 1_000L, 2_000L)

        /** Capability tags advertised to a client with its first response. */
        val DISCOVERY_TAGS = listOf(
            listOf("support_encryption"),
            listOf("support_encryption_ephemeral"),
            listOf("support_oversized_transfer"),
            listOf("support_open_stream"),
        )

        /** At most one bad-signature line per this window. */
        const val BAD_SIG_LOG_INTERVAL_MS = 60_000L
    }
}
