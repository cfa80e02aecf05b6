package tools.relay.newlay.spider

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tools.relay.newlay.client.IngestBridge
import tools.relay.newlay.client.IngestResult
import tools.relay.newlay.client.PeerClosedException
import tools.relay.newlay.client.PeerException
import tools.relay.newlay.client.PeerHealthSink
import tools.relay.newlay.client.RelayUrl
import tools.relay.newlay.client.StoreSyncLocal
import tools.relay.newlay.client.SubscriptionItem
import tools.relay.newlay.client.SyncDirection
import tools.relay.newlay.client.SyncLocal
import tools.relay.newlay.client.sync
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.Store

/**
 * The spider engine — drives the dial-out scheduler for one owner's
 * [SpiderSet]:
 *
 *  0. On (re)plan, if no follows are known yet (or an owner refresh is
 *     due), bootstrap the owner's contact list and relay lists from the
 *     configured seed relays; authors whose NIP-65 lists are missing are
 *     fetched from the seeds too.
 *  1. Discover the follow set via the [SpiderSet].
 *  2. Plan streams over the authors' relays, leaving out demoted relays.
 *  3. Open one connection per distinct relay and one subscription stream
 *     per planned stream.
 *  4. Ingest every event through the [IngestBridge]. Persist each stream's
 *     `max(seen created_at)` watermark on EOSE and every N events.
 *  5. Re-plan reactively: store notifications for the owner's kind 3 /
 *     kind 30000 and tracked authors' kind 10002 (debounced), demotions,
 *     and a periodic owner-list refresh. Updates are diffs — only streams
 *     that left or entered the plan are closed or opened.
 *
 * The engine never owns the [Store]: opening it and shutting it down stay
 * with the caller.
 */
class SpiderEngine(
    private val store: Store,
    private val dbs: SpiderDatabases,
    private val query: EventQuery,
    private val bridge: IngestBridge,
    val set: SpiderSet,
    seedRelays: List<String>,
    private val connector: PeerConnector,
    private val config: SpiderEngineConfig = SpiderEngineConfig(),
    healthSink: PeerHealthSink = PeerHealthSink.Noop,
    /**
     * Called after every periodic watermark flush and once more on [stop],
     * to checkpoint an auxiliary store. Default is a no-op for standalone use.
     */
    private val extraFlush: suspend () -> Unit = {},
    /**
     * Wall clock in unix seconds. Every engine timestamp (demotion times,
     * [SpiderStatus.plannedAt], the cooldown math in [status], backfill
     * windows) reads this one source.
     */
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    /** Seed relays, normalized and de-duplicated. */
    private val seeds: List<String> = seedRelays.mapNotNull { RelayUrl.parse(it)?.url }.distinct()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val started = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)

    /** Set after the first bootstrap check so it never re-fetches once a follow set exists. */
    private var ownerBootstrapDone = false

    private val watch = HealthWatch(healthSink, config.demoteAfterFailures) { onDemoted(it) }

    // ── Planning-loop state ──

    private var peerSeq = 0L
    private val peers = HashMap<String, PeerHandle>()
    private val streams = HashMap<StreamKey, StreamHandle>()

    /**
     * Relay URL → wall-clock (unix seconds) when it was demoted. Empty map
     * = nothing demoted. The flush loop re-admits entries once
     * `retryCooldownSecs` has elapsed, and [status] reports the cooldown
     * remaining. Every update is a whole-map compare-and-set.
     */
    private val demoted = AtomicReference<Map<String, Long>>(emptyMap())

    /** True once a force-refresh of the owner's lists is due. */
    private val forceOwnerRefresh = AtomicReference(false)

    /** Tracked scope: owner + every planned follow; kind 10002 notifications re-plan only for these. */
    private val tracked = AtomicReference<Set<PubKey>>(emptySet())

    /**
     * Last complete plan result, swapped atomically at the end of each plan
     * pass, so [status] and the flush loop always read one consistent
     * generation.
     */
    private val snapshot = AtomicReference<Snapshot?>(null)

    private val totalIngested = AtomicLong(0)

    /** Replan requests; the value is the debounce to wait before running. */
    private val replanRequests = Channel<Long>(capacity = 64)

    /** Set when a re-plan pass failed; the next flush tick requests another. */
    private val replanFailed = AtomicBoolean(false)

    /** Launches the planning loop, the notification watch, and periodic flushes. */
    fun start() {
        if (!started.compareAndSet(false, true)) return
        scope.launch { replanLoop() }
        scope.launch { notificationWatch() }
        if (config.flushIntervalMillis > 0) scope.launch { flushLoop() }
        replanRequests.trySend(0)
    }

    /**
     * Tears the engine down: cancels the loops and waits for them (each
     * stream persists its watermark as it finishes), closes every peer
     * connection, and runs [extraFlush] one final time. Idempotent.
     */
    suspend fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        scope.coroutineContext[Job]!!.apply {
            cancel()
            // Wait for every launched job so the streams' final watermark
            // writes land before the connections are closed.
            children.toList().forEach { runCatching { it.join() } }
        }
        peers.values.toList().forEach { runCatching { it.peer.close() } }
        peers.clear()
        streams.clear()
        runCatching { extraFlush() }
    }

    /** Requests an immediate re-plan. */
    fun replanNow() {
        replanRequests.trySend(0)
    }

    /**
     * The status payload: owner, relays, coverage, ingest counters, the
     * streams, and the demoted set with cooldown remaining. Read from the
     * committed planning snapshot, never recomputed here.
     */
    fun status(): SpiderStatus {
        val snap = snapshot.get()
        return SpiderStatus(
            set.owner.hex,
            // The snapshot is read once, so relays/follows/streams/coverage
            // all derive from the same plan generation even if a re-plan swaps mid-status.
            snap?.relays ?: emptyList(),
            snap?.covered ?: 0,
            snap?.uncovered ?: 0,
            snap?.follows ?: 0,
            totalIngested.get(),
            snap?.plannedAt,
            snap?.handles?.map { handle ->
                StreamStatus(
                    handle.spec.relayUrl, handle.spec.streamId,
                    handle.spec.authors?.size ?: 0,
                    handle.spec.notifyOwnerHex != null,
                    handle.maxSeen.get().takeIf { it > 0L },
                    handle.ingested.get(), handle.peerHandle.generation,
                )
            } ?: emptyList(),
            demoted.get().map { (url, since) ->
                DemotedRelay(
                    url,
                    if (config.retryCooldownSecs > 0) {
                        (since + config.retryCooldownSecs - clock()).coerceAtLeast(0)
                    } else null,
                )
            },
        )
    }

    // ---- planning loop ----

    private class PeerHandle(val peer: SpiderPeer, val generation: Long) {
        var streamCount = 0
    }

    private inner class StreamHandle(
        val spec: StreamSpec,
        val peerHandle: PeerHandle,
    ) {
        lateinit var job: Job
        var sinceFlush = 0

        /** Starts at the persisted watermark; the highest `created_at` seen so far. */
        val maxSeen = AtomicLong(SpiderWatermarks.read(store, dbs, spec.relayUrl, spec.streamId) ?: 0L)
        val ingested: AtomicLong = AtomicLong(0)
    }

    private class Snapshot(
        val handles: List<StreamHandle>,
        val relays: List<String>,
        val covered: Int,
        val uncovered: Int,
        val follows: Int,
        val plannedAt: Long,
    )

    private suspend fun replanLoop() {
        for (first in replanRequests) {
            // Coalesce: requests arriving during the wait are absorbed, and
            // the shortest requested debounce wins.
            var delayMs = first
            val waited = TimeSource.Monotonic.markNow()
            while (true) {
                // Remaining debounce is measured from the first request, so later requests can
                // shorten the wait but never extend it. Example: first request 500 ms, a 0 ms
                // request arriving at 200 ms ends the wait immediately.
                val remaining = delayMs - waited.elapsedNow().inWholeMilliseconds
                if (remaining <= 0) break
                val more = withTimeoutOrNull(remaining) {
                    replanRequests.receive()
                } ?: break
                if (more < delayMs) delayMs = more
            }
            // Drains whatever queued during the wait; one replan already covers them, so each
            // burst runs at most one pass.
            while (replanRequests.tryReceive().isSuccess) Unit
            try {
                replan()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed re-plan keeps the current streams running; the
                // next trigger (flush tick, notification, demotion) retries.
                Log.info("spider") { "owner ${short(set.owner)}: re-plan failed: ${e.message}" }
                replanFailed.set(true)
            }
        }
    }

    /**
     * The plan pass: refresh follows (bootstrapping from the seeds while
     * none are known, or when an owner refresh is due), fetch missing
     * NIP-65 lists, plan coverage over the non-demoted relays, then diff
     * the stream set and drop idle connections.
     */
    private suspend fun replan() {
        val owner = set.owner
        val ownerTag = short(owner)

        var discovery = discover(query, set)

        // Bootstrap the owner's lists from the seeds on the first pass, when
        // no follows are known, or when an owner refresh was requested, then
        // re-read the store if anything was stored.
        val mustRefresh = forceOwnerRefresh.getAndSet(false)
        // Bootstrap is skipped only after the first pass, with no refresh pending and at least one
        // follow known; an owner with an empty contact list re-queries the seeds on every replan.
        val alreadyHave = ownerBootstrapDone && !mustRefresh && discovery.follows.isNotEmpty()
        if (!alreadyHave && seeds.isNotEmpty()) {
            // Discovery is re-run only when something new was stored; duplicates return zero, so a
            // warm store does not trigger a second read.
            if (bootstrapOwnerLists() > 0) discovery = discover(query, set)
        }
        // Set even when no seeds are configured or every seed failed; the empty-follows check
        // above still forces later attempts.
        ownerBootstrapDone = true

        // Authors whose NIP-65 lists aren't stored yet are fetched from the
        // seeds, then discovery re-runs.
        if (discovery.missingRelayLists.isNotEmpty() && seeds.isNotEmpty()) {
            if (bootstrapRelayLists(discovery.missingRelayLists) > 0) discovery = discover(query, set)
        }

        Log.info("spider") { "owner ${ownerTag}: ${discovery.follows.size} follows, ${discovery.authorRelays.size} relay-lists resolved, ${discovery.missingRelayLists.size} missing" }
        val plan = buildPlan(set, discovery, seeds, demoted.get().keys)
        // Coarse eligibility: every follow the planner saw, not just
        // covered ones — uncovered follows' kind-10002 updates still trigger.
        tracked.set(plan.follows + owner)
        val connectedRelays = plan.streams.map { it.relayUrl }.toHashSet().size
        Log.info("spider") { "owner ${ownerTag}: covering ${plan.follows.size - plan.uncovered.size}/${plan.follows.size} follows via ${connectedRelays} relays (${plan.uncovered.size} uncovered), ${plan.streams.size} streams" }

        // Persist the spider set and plan before reconciling streams.
        persistPlan(plan)

        // -- reconcile streams: close the stale, open the new --
        val desiredKeys = plan.byKey.keys
        val staleKeys = streams.keys - desiredKeys
        val newKeys = desiredKeys - streams.keys
        // Skipped on the very first pass (no streams yet), so only later changes to the plan are
        // logged as diffs.
        if (streams.isNotEmpty() && (staleKeys.isNotEmpty() || newKeys.isNotEmpty())) {
            Log.info("spider") { "owner ${ownerTag}: follow-list changed → +${newKeys.size} / -${staleKeys.size} streams, $connectedRelays relays" }
        }
        for (key in staleKeys) {
            val handle = streams.remove(key) ?: continue
            // Join before decrementing so the stream's final watermark write in runStream finishes
            // before its peer may be closed below.
            handle.job.cancel()
            runCatching { handle.job.join() }
            handle.peerHandle.streamCount--
            Log.debug("spider") { "stream closed ${handle.spec.relayUrl}#${handle.spec.streamId} (${handle.spec.authors?.size ?: 0} authors)" }
        }
        // Drop peers left with no streams whose relay isn't in the plan.
        val plannedRelays = plan.streams.map { it.relayUrl }.toHashSet()
        // Filters into a copy first; removing from peers while iterating it directly would throw
        // ConcurrentModificationException.
        for ((relayUrl, ph) in peers.filter { (url, ph) -> ph.streamCount <= 0 && url !in plannedRelays }) {
            peers.remove(relayUrl)
            runCatching { ph.peer.close() }
            Log.debug("spider") { "relay ${relayUrl}: disconnected (no streams left)" }
        }
        for (key in newKeys) {
            val spec = plan.byKey.getValue(key)
            // Connection happens only on first use of a relay; each new connection gets the next
            // generation number, so status can tell reconnects apart.
            val ph = peers.getOrPut(spec.relayUrl) {
                Log.debug("spider") { "relay ${spec.relayUrl}: connected" }
                PeerHandle(connector.connect(spec.relayUrl, watch), ++peerSeq)
            }
            ph.streamCount++
            val handle = StreamHandle(spec, ph)
            // The handle is stored in streams only after job is assigned, because the stale-key
            // path reads the lateinit job.
            handle.job = scope.launch { runStream(handle) }
            streams[key] = handle
            Log.debug("spider") { "stream opened ${spec.relayUrl}#${spec.streamId} (${spec.authors?.size ?: 0} authors)" }
        }

        // Whole-snapshot swap — status() may be mid-read on another thread.
        val connected = plan.assignment.relays.values.flatten().toHashSet().size
        // Covered is the number of distinct authors assigned to any relay; uncovered is the
        // remainder, e.g. 120 follows with 100 assigned gives 100 covered and 20 uncovered.
        snapshot.set(Snapshot(streams.values.toList(), peers.keys.sorted(), connected, plan.follows.size - connected, plan.follows.size, clock()))
    }

    /**
     * Fetches the owner's contact list, kind-30000 lists, and NIP-65 list
     * from the seed relays, one after another, and stores them. Returns
     * how many events were stored. Per-relay failures and timeouts are
     * swallowed — the next replan tries again.
     */
    private suspend fun bootstrapOwnerLists(): Int {
        val owner = set.owner
        Log.info("spider") { "owner ${short(owner)}: bootstrapping contact list from ${seeds.size} seed relays" }
        // Stored results are counted, not Events: a duplicate (warm store)
        // must not keep the "found" branch alive and loop replans forever.
        var stored = 0
        var contactFollows = 0
        for (url in seeds) {
            // An existing planned connection is reused and left open; only connections opened here
            // are closed in finally.
            val fresh = peers[url]?.peer
            val peer = fresh ?: connector.connect(url, watch)
            try {
                val events = try {
                    peer.fetchOnce(
                        listOf(
                            Filter(kinds = listOf(3), authors = listOf(owner), limit = 1),
                            Filter(kinds = listOf(30_000), authors = listOf(owner), limit = 500),
                            Filter(kinds = listOf(10_002), authors = listOf(owner), limit = 1),
                        ),
                    )
                } catch (e: TimeoutCancellationException) {
                    // Relay didn't answer this attempt.
                    continue
                } catch (e: CancellationException) {
                    throw e
                } catch (e: PeerException) {
                    // Rejected or closed the REQ; try the next seed.
                    continue
                }
                for (event in events) {
                    // Relays may return events outside the filter, so author and kind are
                    // rechecked before anything is stored.
                    if (event.pubkey != owner) continue
                    if (event.kind !in OWNER_BOOTSTRAP_KINDS) continue
                    val result = bridge.ingest(event)
                    if (result is IngestResult.Stored) {
                        stored++
                        if (event.kind == 3) contactFollows = event.tags.count { it.size >= 2 && it[0] == "p" }
                    }
                }
            } finally {
                if (fresh == null) {
                    // A bootstrap-only connection, not a planned stream —
                    // don't leak the socket until engine stop.
                    runCatching { peer.close() }
                }
            }
        }
        Log.info("spider") {
            if (stored > 0) {
                val follows = contactFollows
                "owner ${short(owner)}: fetched kind-${3} with $follows follows"
            } else {
                "owner ${short(owner)}: no contact list found on seeds"
            }
        }
        return stored
    }

    /**
     * Fetches the kind-10002 NIP-65 list for authors the store doesn't have
     * yet. Returns the number stored.
     */
    private suspend fun bootstrapRelayLists(missing: List<PubKey>): Int {
        val missingSet = missing.toHashSet()
        // Stored events are counted, not returned: a duplicate (warm store,
        // second seed) must not keep a "found" branch alive and loop a
        // replan every debounce interval.
        var stored = 0
        for (url in seeds) {
            val fresh = peers[url]?.peer
            val peer = fresh ?: connector.connect(url, watch)
            try {
                // Authors are split into batches of maxAuthorsPerFilter; a failed batch skips to
                // the next batch, not the next relay.
                for (batch in missing.chunked(set.maxAuthorsPerFilter)) {
                    val events = try {
                        peer.fetchOnce(
                            listOf(
                                Filter(kinds = listOf(10_002), authors = batch, limit = batch.size),
                            ),
                        )
                    } catch (e: TimeoutCancellationException) {
                        // Relay didn't answer this batch; see bootstrapOwnerLists.
                        continue
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: PeerException) {
                        continue
                    }
                    for (event in events) {
                        // Only kind 10002 from the requested authors is accepted, so a relay
                        // cannot inject lists for untracked keys.
                        if (event.kind == 10_002 && event.pubkey in missingSet) when (bridge.ingest(event)) {
                            is IngestResult.Stored -> stored++
                            else -> {}
                        }
                    }
                }
            } finally {
                if (fresh == null) runCatching { peer.close() }
            }
        }
        return stored
    }

    /**
     * Persists the spider set and the planned slice assignments, replacing
     * the owner's previous plan records.
     */
    private suspend fun persistPlan(plan: SpiderPlan) {
        val owner = set.owner
        val setBlob = SpiderBlobs.encodeSet(set)
        // One plan record per relay, keyed (owner, relay). Notification-only
        // streams (authors == null) have no slice and aren't planned.
        val records = plan.streams
            .filter { it.authors != null }
            .groupBy { it.relayUrl }
            .map { (relayUrl, specs) ->
                SpiderBlobs.planKey(owner, relayUrl) to
                    SpiderBlobs.encodePlan(specs.map { it.authors!! })
            }
        // Set write, stale-plan deletion and new-plan write run in one execute block, so the
        // previous plan and the new one are never mixed.
        store.execute {
            it.put(dbs.spiderSet, owner.bytes, setBlob)
            // Replacing the plan = dropping last generation's records first.
            val prefix = owner.bytes
            // Keys are collected first and deleted after the scan, so the cursor walk does not run
            // while the same table is being changed.
            val stale = ArrayList<ByteArray>()
            it.forEachFrom(dbs.spiderPlan, owner.bytes) { key, _ ->
                if (key.size < 32 || !key.copyOfRange(0, 32).contentEquals(prefix)) return@forEachFrom false
                stale.add(key)
                true
            }
            for (key in stale) it.delete(dbs.spiderPlan, key)
            for ((key, value) in records) it.put(dbs.spiderPlan, key, value)
        }
    }

    // ---- per-stream subscription loop ----

    /**
     * One stream's subscribe → ingest → [EOSE: checkpoint] loop, live
     * until cancelled (reassignment or engine stop). A `CLOSED` frame or a
     * peer error restarts the stream from the current watermark after a
     * delay; the watermark is persisted once more on exit.
     */
    private suspend fun runStream(handle: StreamHandle) {
        val spec = handle.spec
        val peer = handle.peerHandle.peer
        try {
            // Captured once before the first subscribe: the persisted
            // watermark (or null) is the point backfill resumes from.
            val persisted = handle.maxSeen.get().takeIf { it > 0 }
            if (config.backfill) CoroutineScope(currentCoroutineContext()).launch { backfill(handle, persisted) }

            while (true) {
                var closed = false
                try {
                    // Each subscribe re-reads the watermark so reconnects
                    // resume where the last connection left off (with a
                    // small overlap).
                    val watermark = handle.maxSeen.get().takeIf { it > 0 } ?: clock()
                    // Clamped at zero so an overlap larger than the watermark never yields a
                    // negative since.
                    val since = maxOf(0L, watermark - config.watermarkOverlapSeconds)
                    peer.subscribe(listOf(spec.filter(since))).collect { item ->
                        when (item) {
                            is SubscriptionItem.Event -> onStreamEvent(handle, item.event)
                            is SubscriptionItem.Eose -> persistWatermark(handle)
                            is SubscriptionItem.Closed -> closed = true
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: PeerClosedException) {
                    // The peer itself was closed; this stream ends.
                    return
                } catch (e: PeerException) {
                    closed = true
                }
                // A flow that completes without CLOSED ends the stream for good; only CLOSED or a
                // peer error retries after streamRetryMillis.
                if (!closed) break
                delay(config.streamRetryMillis)
            }
        } finally {
            // NonCancellable lets the final write complete even though this coroutine is being
            // cancelled; without it the suspending store call would throw at once.
            withContext(NonCancellable) { runCatching { persistWatermark(handle) } }
        }
    }

    private suspend fun onStreamEvent(handle: StreamHandle, event: Event) {
        when (val result = bridge.ingest(event)) {
            is IngestResult.Stored -> {
                totalIngested.incrementAndGet(); handle.ingested.incrementAndGet()
                advanceWatermark(handle, event.createdAt)
            }
            is IngestResult.Duplicate -> advanceWatermark(handle, event.createdAt)
            is IngestResult.Rejected -> Unit // nothing to do
        }
        // Every event counts toward the flush, rejected ones included. Example: with
        // watermarkFlushEveryEvents 100, the 100th event of any kind triggers a write.
        handle.sinceFlush++
        if (handle.sinceFlush >= config.watermarkFlushEveryEvents) {
            Log.debug("spider") { "relay ${handle.spec.relayUrl}: +${handle.sinceFlush} events (watermark→${handle.maxSeen.get()})" }
            handle.sinceFlush = 0
            persistWatermark(handle)
        }
    }

    private fun advanceWatermark(handle: StreamHandle, createdAt: Long) {
        // Ceiling-clamp the in-memory mark: an event stamped far in the
        // future would otherwise push the watermark past the wall clock.
        val value = minOf(createdAt, clock() + config.futureSkewSeconds)
        var current = handle.maxSeen.get()
        // The CAS loop keeps the mark monotonic under concurrent live and backfill writers; a
        // lower value never overwrites a higher one.
        while (value > current && !handle.maxSeen.compareAndSet(current, value)) {
            current = handle.maxSeen.get()
        }
    }

    private suspend fun persistWatermark(handle: StreamHandle) {
        val mark = handle.maxSeen.get()
        // Zero means nothing was seen yet, so no record is written and the absent record stays the
        // "no watermark" signal.
        if (mark <= 0) return
        store.execute { SpiderWatermarks.write(it, dbs, handle.spec.relayUrl, handle.spec.streamId, mark) }
    }

    /**
     * Backfills a stream through a sync-down from the later of the
     * configured backfill window and the persisted watermark (minus the
     * overlap). Skipped when neither is set.
     */
    private suspend fun backfill(handle: StreamHandle, persisted: Long?) {
        val spec = handle.spec
        val n = spec.authors?.size ?: 0
        val backfillWindow = config.backfillWindowSeconds.takeIf { it > 0 }
            ?.let { maxOf(0L, clock() - it) }
        val persistedSince = persisted?.let { maxOf(0L, it - config.watermarkOverlapSeconds) }
        if (backfillWindow == null && persistedSince == null) {
            // No window and no watermark: live-only.
            Log.debug("spider") { "backfill ${spec.relayUrl} [${n} authors]: skipped (live-only)" }
            return
        }
        // The later of the two start points wins. Example: a 7-day window with a watermark from 1
        // hour ago resumes from the watermark minus overlap.
        val since = maxOf(backfillWindow ?: 0L, persistedSince ?: 0)

        val filter = spec.filter(since)
        val before = handle.ingested.get()
        Log.info("spider") {
            // Integer division: a window shorter than a day prints as 0d.
            val window = "last ${config.backfillWindowSeconds / 86400}d".takeIf { config.backfillWindowSeconds > 0 }
                ?: "from watermark"
            "backfill ${spec.relayUrl} [${n} authors]: $window, negentropy sync (REQ-paging fallback)"
        }
        try {
            sync(
                peer = handle.peerHandle.peer, filter = filter, direction = SyncDirection.Down,
                local = CountingSyncLocal(StoreSyncLocal(query, bridge), handle), config = config.syncConfig,
            )
            Log.info("spider") {
                val eventsSync = handle.ingested.get() - before
                "backfill ${spec.relayUrl} [${n} authors]: done, +$eventsSync events"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed backfill is dropped; the live stream keeps running.
        }
    }

    // ---- reactive re-plan triggers ----

    /**
     * Requests a debounced re-plan on store notifications that can change
     * the plan: the owner's kind 3 and kind 30000, and kind 10002 from
     * tracked authors.
     */
    private suspend fun notificationWatch() {
        // Named after the owner so each engine holds its own subscription; cancelled in finally
        // when this loop ends or is cancelled.
        val subscription = store.notifications.subscribe("spider-${set.owner.hex.take(12)}")
        try {
            for (batch in subscription.batches) {
                val relevant = batch.events.any { record ->
                    val e = record.event
                    when (e.kind) {
                        3 -> e.pubkey == set.owner
                        // Reads the current tracked set on every batch, so updates from the latest
                        // replan take effect at once.
                        10_002 -> e.pubkey in tracked.get()
                        30_000 -> e.pubkey == set.owner
                        else -> false
                    }
                }
                // trySend drops the request when the channel is full; the 64 queued requests
                // already guarantee a pending replan.
                if (relevant) replanRequests.trySend(config.debounceMillis)
            }
        } finally {
            subscription.cancel()
        }
    }

    /**
     * [HealthWatch] callback: the relay's failure streak crossed the
     * threshold. The relay is recorded as demoted and an immediate replan
     * moves its authors elsewhere.
     */
    private fun onDemoted(relayUrl: String) {
        // Whole-map replace; a relay already demoted keeps its original
        // timestamp. No stream or peer is touched from here: `replan`
        // computes the plan minus every current demotion and closes what it
        // dropped in one pass.
        var current: Map<String, Long>
        do {
            current = demoted.get()
            // An already demoted relay returns before the CAS, so repeated failure callbacks keep
            // the first timestamp and do not request more replans.
            if (relayUrl in current) return
        } while (!demoted.compareAndSet(current, current + (relayUrl to clock())))
        // Read from the last snapshot, so the count is for logging only and can lag the plan that
        // replan will produce.
        val movedAuthors = snapshot.get()?.handles
            ?.filter { it.spec.relayUrl == relayUrl }
            ?.sumOf { it.spec.authors?.size ?: 0 }
            ?: 0
        Log.info("spider") { "relay ${relayUrl}: ${config.demoteAfterFailures} consecutive failures → demoted; reassigning $movedAuthors authors" }
        replanRequests.trySend(0)
    }

    // ---- periodic checkpoint ----

    /**
     * Periodic tick: re-admits demoted relays whose cooldown has elapsed,
     * requests a forced owner-list refresh every `ownerRefreshSecs`, and
     * checkpoints every stream's watermark plus [extraFlush]. Failures are
     * ignored until the next tick.
     */
    private suspend fun flushLoop() {
        // The first forced refresh comes one full ownerRefreshSecs after start, not at start; the
        // initial pass already bootstraps.
        var lastOwnerRefresh = clock()
        while (true) {
            delay(config.flushIntervalMillis)
            evictExpiredDemotions()
            if (replanFailed.getAndSet(false)) replanRequests.trySend(0)
            if (config.ownerRefreshSecs > 0 && clock() - lastOwnerRefresh >= config.ownerRefreshSecs) {
                // Reset before the replan runs, so a slow or failing replan does not cause
                // repeated refresh requests each tick.
                lastOwnerRefresh = clock()
                forceOwnerRefresh.set(true)
                replanRequests.trySend(0)
            }
            // Checkpoints the snapshot's handles, which may include streams closed since the last
            // pass; their values are already monotonic so rewriting is harmless.
            for (handle in snapshot.get()?.handles ?: emptyList()) runCatching { persistWatermark(handle) }
            runCatching { extraFlush() }
        }
    }

    /**
     * Removes from the demoted set every entry whose cooldown has elapsed,
     * in one compare-and-set, rearms their health tracking, and requests a
     * replan. Concurrent writers re-read the map on conflict and converge.
     */
    private fun evictExpiredDemotions() {
        val cooldown = config.retryCooldownSecs
        // A cooldown of zero or less means demoted relays are never re-admitted.
        if (cooldown <= 0) return
        val now = clock()
        while (true) {
            val current = demoted.get()
            // Example: cooldown 300, demoted at 1000, now 1300 gives 300 ≥ 300, so the relay is
            // re-admitted.
            val eligible = current.filterValues { now - it >= cooldown }.keys
            if (eligible.isEmpty()) return
            if (demoted.compareAndSet(current, current - eligible)) {
                // Fresh slate: the inherited failure streak is reset, so the
                // re-admitted relay isn't instantly re-demoted.
                for (relayUrl in eligible) watch.rearm(relayUrl)
                Log.info("spider") { "retry cooldown elapsed → re-admitting ${eligible.joinToString()}" }
                replanRequests.trySend(0)
                return
            }
        }
    }

    /**
     * Wraps the [StoreSyncLocal] a backfill sync writes through with the
     * stream's accounting: events a sync stores count toward the ingest
     * counters and advance the stream's `maxSeen`.
     */
    private inner class CountingSyncLocal(
        private val delegate: SyncLocal,
        private val handle: StreamHandle,
    ) : SyncLocal by delegate {
        /**
         * Mirrors onStreamEvent's accounting, except sinceFlush is not counted; backfill progress
         * is saved by the live stream's flushes and final write.
         */
        override suspend fun ingest(event: Event): IngestResult =
            delegate.ingest(event).also {
                when (it) {
                    is IngestResult.Stored -> {
                        totalIngested.incrementAndGet()
                        handle.ingested.incrementAndGet()
                        advanceWatermark(handle, event.createdAt)
                    }
                    is IngestResult.Duplicate -> advanceWatermark(handle, event.createdAt)
                    is IngestResult.Rejected -> Unit // nothing to do
                }
            }
    }
}
