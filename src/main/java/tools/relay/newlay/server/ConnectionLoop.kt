package tools.relay.newlay.server

import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.core.negentropy.ArrayStorage
import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult
import tools.relay.newlay.core.toHex
import tools.relay.newlay.core.wire.ClientMessage
import tools.relay.newlay.core.wire.RelayMessage
import tools.relay.newlay.server.huddle.HuddleRuntime
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.PostingsQuery
import tools.relay.newlay.store.PostingsResult
import tools.relay.newlay.store.QueryPlans

/**
 * One client connection, run as a sequential read loop. The outbound leg is a single writer
 * coroutine draining an unbounded [Channel]; the bound lives in the per-class permit pools.
 */
class ConnectionLoop(
    override val connId: Long,
    override val remoteHost: String,
    internal val session: DefaultWebSocketSession,
    internal val query: EventQuery,
    private val registry: SubscriptionRegistry,
    /** Inbound acceptance: what frames, AUTH, REQ, COUNT and NEG-OPEN are evaluated against. */
    private val policy: RelayPolicy,
    /** Where admitted remote events go. */
    private val ingest: EventIngest,
    /** Shared bound on concurrent AUTH signature verifies. */
    private val verifyPermits: Semaphore,
    /** NIP-77 negentropy session bookkeeping. */
    private val negSessions: NegSessionManager,
    /** Live-connection registry, registered for the session's duration. */
    private val connections: ConnectionRegistry? = null,
    /** NIP-43 endpoints, or null when not served: serves the invite-request path (a REQ of only
     * kind 28935) to AUTHed keys allowed to mint invites. */
    private val nip43: Nip43Endpoints? = null,
    /** NIP-29 enforcement, or null when not served. */
    private val nip29: Nip29Endpoints? = null,
    /** Read gate combined into every REQ/COUNT visibility. */
    private val readGate: ReadGate = ReadGate.OPEN,
    /** Membership gate consulted for REQ/COUNT filters and NEG-OPEN. */
    private val membershipGate: RelayMembershipGate? = null,
    /** Per-request filter guard: a non-null result CLOSEs the REQ/COUNT with that reason. */
    private val pGateFilters: ((List<Filter>, Set<PubKey>) -> String?)? = null,
    /** Kinds whose reads are refused over NIP-77 sync. */
    private val syncGatedKinds: Set<Int> = emptySet(),
    /** Local huddle runtime for liveness reads (a REQ of only kind 48104). Null leaves them unserved. */
    private val huddle: HuddleRuntime? = null,
    private val options: OutboundOptions = OutboundOptions(),
) : ConnectionContext, SubscriptionSink, ManagedConnection, PlanCarrier {

    /** Plans handed over by the policy while [decide] evaluates; read back once the decision returns. */
    @Volatile
    private var carriedPlans: QueryPlans? = null

    /**
     * Called by [policy] while [decide] is evaluating; read back by [decide].
     */
    override fun carryPlans(plans: QueryPlans) {
        carriedPlans = plans
    }

    // Loop-confined state (touched only by the coroutine running [run]).
    private var liveDropStreak = 0
    override var policyState: Any? = null
    private val authed = LinkedHashSet<PubKey>()
    private val subIds = HashSet<String>()

    override val subscriptionCount: Int get() = subIds.size

    override val authedPubkeys: Set<PubKey> get() = authed

    override fun hasSubscription(subId: String): Boolean = subId in subIds

    override fun push(message: RelayMessage) {
        send(message)
    }

    override fun notifyPolicyUpdate() {
        // Handled by the read loop, so [policy] is always updated from the loop coroutine.
        control.trySend(Control.PolicyUpdate)
    }

    override fun killConnection(reason: String) {
        kill(reason)
    }

    /** One outbound frame: its encoded text and the permit pool to release once the writer is done
     * with it (null for frames that hold no permit). */
    internal class Outbound(val text: String, val pool: Semaphore?)

    private val outbound = Channel<Outbound>(Channel.UNLIMITED)

    /** Historical frames block on [historyPermits]; live frames try-acquire [livePermits] and are
     * dropped when it is exhausted. */
    private val historyPermits = Semaphore(options.historyCapacity)
    private val livePermits = Semaphore(options.liveCapacity)

    /** An admitted EVENT whose OK line is sent by the ack sender once its submission settles. */
    private class PendingAck(val id: String, val submitted: EventIngest.Submitted)

    private val acks = Channel<PendingAck>(Channel.UNLIMITED)

    /** Handed-off admissions whose OK line is not yet enqueued ([awaitAcks]'s gate). */
    internal val pendingAcks = MutableStateFlow(0)

    private val control = Channel<Control>(Channel.UNLIMITED)

    private sealed class Control {
        /** [policy]'s inputs changed asynchronously. */
        data object PolicyUpdate : Control()

        /** The registry closed this subscription. */
        class SubscriptionClosed(val subId: String) : Control()
    }

    /** Signalled whenever an ack is sent, so a read loop paused at the in-flight cap can resume. */
    private val ackProgress = Channel<Unit>(Channel.CONFLATED)

    /** Suspends until every handed-off admission has had its OK line enqueued. */
    private suspend fun awaitAcks() {
        // This fast path skips collecting the flow when no acks are pending.
        if (pendingAcks.value == 0) {
            return
        }
        pendingAcks.first { it == 0 }
    }

    suspend fun run() {
        connections?.register(this)
        Log.debug("conn") { "conn $connId: opened from $remoteHost" }
        policy.onConnect(this)
        val writer = session.launch { writeLoop() }
        val negSweeper = session.launch { negSweepLoop() }
        // Ack sender: sends the OK lines of admitted events in submission order.
        val ackSender = session.launch {
            for (a in acks) {
                // Submissions are awaited in queue order, so a later event that settles first
                // still gets its OK line after the earlier ones.
                when (val o = a.submitted.await()) {
                    is EventIngest.Result.Accepted -> send(RelayMessage.Ok(a.id, true, o.message))
                    is EventIngest.Result.Rejected -> send(RelayMessage.Ok(a.id, false, o.message))
                }
                pendingAcks.update { it - 1 }
                ackProgress.trySend(Unit)
            }
        }

        var failure: Throwable? = null
        // While too many acks are pending, the socket is not read; only control messages and ack
        // progress are consumed.
        try {
            while (true) {
                // This is checked once per iteration. At the cap, [session] incoming is left out
                // of the select, so no frames are read from the socket until an ack completes.
                val sendReady = pendingAcks.value < options.maxInFlightEvents
                val closed = select<Boolean> {
                    control.onReceive {
                        when (it) {
                            Control.PolicyUpdate -> policy.onPolicyUpdate(this@ConnectionLoop)
                            is Control.SubscriptionClosed -> subIds.remove(it.subId)
                        }
                        false
                    }
                    if (sendReady) {
                        session.incoming.onReceiveCatching { f ->
                            val frame = f.getOrNull()
                            when {
                                // A null frame means incoming is closed, which ends the loop.
                                frame == null -> true
                                frame is Frame.Text -> { handleFrame(frame.readText()); false }
                                else -> false
                            }
                        }
                    } else {
                        // [ackProgress] is conflated: any number of sent acks wakes the loop once,
                        // and it then re-checks the cap.
                        ackProgress.onReceive { false }
                    }
                }
                if (closed) break
            }
        } catch (e: Throwable) {
            failure = e
        }

        policy.onDisconnect(this)
        // Acks not yet sent are dropped with the connection.
        ackSender.cancel()
        acks.close()
        negSweeper.cancel()
        // NonCancellable lets session cleanup finish even when this coroutine is being cancelled,
        // for example after [kill] cancels the session.
        withContext(NonCancellable) {
            negSessions.closeAll(connId)
            connections?.unregister(connId)
        }
        registry.unregisterAll(connId)
        // Closing lets the writer drain frames already queued and then end its loop, which
        // [writer].join waits for.
        outbound.close()
        // A read-loop failure is rethrown only after all teardown above has run.
        failure?.let { throw it }
        writer.join()
        Log.debug("conn") { "conn $connId: closed" }
    }

    /** The connection's single writer. Every socket send is bounded by
     * [OutboundOptions.stallTimeoutMillis]; a timeout kills the connection. Each frame's permit is
     * released once the writer is done with it. */
    private suspend fun writeLoop() {
        for (item in outbound) {
            try {
                // [sent] returns Unit, so null here can only mean the timeout fired.
                if (withTimeoutOrNull(options.stallTimeoutMillis) {
                        sent(item)
                    } == null
                ) {
                    kill("outbound stalled: no socket progress for ${options.stallTimeoutMillis} ms (${inFlightEvents()} event frames in flight)")
                    // [kill] has closed [outbound]; the writer stops taking frames.
                    return
                }
            } finally {
                // Released in finally so the permit comes back on timeout and cancellation too.
                // Otherwise [sendHistorical] callers could wait on [historyPermits] forever.
                item.pool?.release()
            }
        }
    }

    /** One socket send. */
    private suspend fun sent(item: Outbound) {
        session.send(Frame.Text(item.text))
    }

    /** Every sweep interval, expires idle negentropy sessions and tells the client about each. */
    private suspend fun negSweepLoop() {
        // The first sweep runs one interval after connect, not immediately.
        delay(negSessions.sweepIntervalMillis)
        while (true) {
            for (subId in negSessions.expireIdle(connId)) {
                send(RelayMessage.NegErr(subId, NEG_IDLE_TIMEOUT))
            }
            delay(negSessions.sweepIntervalMillis)
        }
    }

    /** Inbound text-frame handler: the [policy] frame gate, decode, then dispatch. */
    private suspend fun handleFrame(text: String) {
        // The gate sees only the text length, so frames are rejected before any decoding.
        when (val gate = policy.onFrame(this, text.length)) {
            is Decision.Reject -> {
                send(RelayMessage.Notice(gate.wire()))
                return
            }

            Decision.Accept -> {}
        }
        val decoded = ClientMessage.decode(text)
        // A non-EVENT frame must not overtake OK lines still pending on the ack lane.
        if (decoded !is ClientMessage.DecodeResult.Ok || decoded.message !is ClientMessage.Event) {
            // Malformed and non-EVENT frames wait until every earlier EVENT's OK line is queued.
            // Without this, their replies could go out ahead of those OK lines.
            awaitAcks()
        }
        when (decoded) {
            is ClientMessage.DecodeResult.Malformed -> {
                policy.onMalformed(this)
                val cid = decoded.claimedEventId
                // With a claimed event id, the rejection goes out as an OK line the client can
                // match to its EVENT.
                if (cid != null) send(RelayMessage.Ok(cid, false, RejectPrefix.Invalid.format(decoded.reason)))
                else send(RelayMessage.Notice(RejectPrefix.Invalid.format(decoded.reason)))
            }
            is ClientMessage.DecodeResult.Ok -> when (val m = decoded.message) {
                is ClientMessage.Event -> handleEvent(m.event)
                is ClientMessage.Req -> handleReq(m.subId, m.filters)
                is ClientMessage.Close -> handleClose(m.subId)
                is ClientMessage.Count -> handleCount(m.subId, m.filters)
                is ClientMessage.Auth -> handleAuth(m.event)
                is ClientMessage.NegOpen -> handleNegOpen(m.subId, m.filter, m.initialMsgHex)
                is ClientMessage.NegMsg -> handleNegMsg(m.subId, m.hex)
                is ClientMessage.NegClose -> negSessions.close(connId, m.subId) // no reply
                is ClientMessage.Unknown -> send(RelayMessage.Notice(RejectPrefix.Error.format("unrecognized message type")))
            }
        }
    }

    /** NIP-42 AUTH: pre-auth policy gate, signature check off the loop under [verifyPermits],
     * then record the pubkey and reply OK. */
    private suspend fun handleAuth(event: Event) {
        when (val gate = policy.preAuth(this, event)) {
            is Decision.Reject -> {
                Log.debug("auth") { "conn $connId: AUTH from ${event.pubkey.hex.take(8)} REJECTED — ${gate.wire()} (relay tag=${event.firstTagValue("relay")}, created_at=${event.createdAt})" }
                send(RelayMessage.Ok(event.id.hex, false, gate.wire()))
                return
            }
            Decision.Accept -> {}
        }
        // The signature is verified on Dispatchers.Default under the shared [verifyPermits] bound,
        // so the loop's own dispatcher is not blocked.
        if (!verifyPermits.withPermit { withContext(Dispatchers.Default) { sigOk(event) } }) {
            Log.debug("auth") { "conn $connId: AUTH from ${event.pubkey.hex.take(8)} REJECTED — bad signature" }
            policy.onBadSignature(this)
            send(RelayMessage.Ok(event.id.hex, false, RejectPrefix.Invalid.format("bad signature")))
            return
        }
        // The key is recorded only after both the policy gate and the signature check pass.
        authed.add(event.pubkey)
        connections?.indexPubkey(connId, event.pubkey)
        Log.debug("auth") { "conn $connId: AUTH OK, pubkey ${event.pubkey.hex.take(8)} (now ${authed.size} authed on this conn)" }
        send(RelayMessage.Ok(event.id.hex, true, ""))
        // Called after the OK line is queued.
        policy.onAuthVerified(this, event)
    }

    /** Submits the event and hands its ack to the ack sender instead of awaiting it here. */
    private suspend fun handleEvent(ev: Event) {
        val submitted = ingest.submit(ev, this) { awaitAcks() }
        // The count is raised before the ack is queued, so the ack sender can never decrement it
        // first and push it below zero.
        pendingAcks.update { it + 1 }
        // Sending to a closed [acks] fails only during teardown. The count is undone so that
        // [awaitAcks] and the in-flight cap never wait on an ack that will never be sent.
        if ((acks.trySend(PendingAck(ev.id.hex, submitted))).isFailure) pendingAcks.update { it - 1 } // closed = teardown
    }

    private suspend fun handleReq(subId: String, filters: List<Filter>) {
        // The NIP-43 invite request is served before the generic gates.
        val n43p = nip43
        // Invite requests skip [admit] and every gate. [handleInviteRequest] checks the authed
        // keys itself.
        if (n43p != null && isInviteRequest(filters)) {
            handleInviteRequest(subId)
            return
        }
        huddle?.let { h ->
            if (isLivenessRequest(filters)) {
                handleLivenessRequest(subId, filters, h)
                return
            }
        }
        val (admitted, carried) = admit(subId, filters) ?: return
        membershipGate?.gateFilters(admitted, authed)?.let { reason ->
            Log.debug("req") { "conn $connId: REQ \"$subId\" CLOSED — $reason" }
            send(RelayMessage.Closed(subId, reason))
            return
        }
        pGateFilters?.invoke(admitted, authed)?.let { reason ->
            Log.debug("req") { "conn $connId: REQ \"$subId\" CLOSED — $reason" }
            send(RelayMessage.Closed(subId, reason))
            return
        }
        val visibility = nip29?.let { n ->
            when (val g = n.gateReq(admitted, authed)) {
                is Nip29Endpoints.ReqGate.Closed -> {
                    Log.debug("req") {
                        "conn $connId: REQ \"$subId\" CLOSED — ${g.wire} (authed on this conn: ${authed.size} [${authed.joinToString { it.hex.take(8) }}])"
                    }
                    send(RelayMessage.Closed(subId, g.wire)); return
                }
                is Nip29Endpoints.ReqGate.Allowed -> g.visibility
            }
        } ?: EventVisibility.ALL
        val effectiveVisibility = visibility and readGate.visibility(authed)
        // The subscription is registered before the historical query runs. The ids of the
        // historical frames actually sent are then handed to activate.
        registry.register(connId, subId, admitted, this, effectiveVisibility)
        subIds.add(subId)

        val historical = try {
            withContext(blockingQueryDispatcher) {
                query.query(admitted, DEFAULT_LIMIT, MAX_LIMIT, carried)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed query undoes both the local id and the registry entry that were added
            // above.
            subIds.remove(subId)
            registry.unregister(connId, subId)
            send(RelayMessage.Closed(subId, RejectPrefix.Error.format("query failed")))
            return
        }
        // Sized at twice the result count so the set does not rehash under the default 0.75 load
        // factor. For example, 500 events give capacity 1000 and a resize threshold of 750.
        val ids = HashSet<EventId>(historical.size * 2)
        // The store query gets no visibility here, so unseen events are filtered out before
        // sending. COUNT instead passes visibility into the query.
        for (ev in historical) if (effectiveVisibility.canSee(ev)) {
            // False means the writer has stopped. The subscription is then never activated.
            if (!sendHistorical(RelayMessage.Event(subId, ev))) return
            ids.add(ev.id)
        }
        registry.activate(connId, subId, ids)
    }

    /** True when every filter asks for exactly kind 28935 (and there is at least one filter). */
    private fun isInviteRequest(filters: List<Filter>): Boolean =
        filters.isNotEmpty() && filters.all { it.kinds?.singleOrNull() == 28935 }

    /** True when every filter asks for exactly kind 48104 (and there is at least one filter). */
    private fun isLivenessRequest(filters: List<Filter>): Boolean =
        filters.isNotEmpty() && filters.all { it.kinds?.singleOrNull() == 48104 }

    /** Serves huddle liveness events for the requested `#h` channels (optionally narrowed by `#d`
     * backing ids) after the membership and NIP-29 gates, then EOSE. */
    private suspend fun handleLivenessRequest(subId: String, filters: List<Filter>, huddle: HuddleRuntime) {
        val channels = LinkedHashSet<String>()
        val backingIds = LinkedHashSet<String>()
        for (filter in filters) {
            filter.tags?.get('h')?.let { channels.addAll(it) }
            filter.tags?.get('d')?.forEach { d -> canonicalUuidOrNull(d)?.let { backingIds.add(it) } }
        }
        // Without an #h channel there is nothing to authorize, so the request is closed.
        if (channels.isEmpty()) {
            send(RelayMessage.Closed(subId, RejectPrefix.Restricted.format("huddle liveness requires an authorized #h channel")))
            return
        }
        membershipGate?.gateFilters(filters, authed)?.let { reason ->
            send(RelayMessage.Closed(subId, reason))
            return
        }
        nip29?.let { n ->
            when (val g = n.gateReq(filters, authed)) {
                is Nip29Endpoints.ReqGate.Closed -> {
                    send(RelayMessage.Closed(subId, g.wire)); return
                }
                is Nip29Endpoints.ReqGate.Allowed -> {}
            }
        }
        for (channel in channels) {
            for (backingId in huddle.links.linkedBackingIds(channel)) {
                // An empty [backingIds] means no #d narrowing.
                if (backingIds.isNotEmpty() && backingId !in backingIds) continue
                val room = huddle.registry.get(backingId)
                // Rooms that are missing or empty produce no liveness event.
                if (room == null || room.isEmpty()) continue
                val event = huddle.livenessEvent(backingId, channel)
                if (!sendHistorical(RelayMessage.Event(subId, event))) return
            }
        }
        // Liveness requests are never registered, so no live events follow this EOSE.
        send(RelayMessage.Eose(subId))
    }

    private suspend fun handleInviteRequest(subId: String) {
        val n43 = nip43 ?: return
        if (authed.none { n43.mayMintInvite(it) }) {
            send(RelayMessage.Closed(subId, RejectPrefix.Restricted.format("only the relay identity or a relay admin may request invite codes; AUTH first")))
            return
        }
        val invite = n43.mintInvite()
        // Nothing is registered and [subIds] is not touched; the request ends with this EOSE.
        send(RelayMessage.Event(subId, invite))
        send(RelayMessage.Eose(subId))
    }

    private suspend fun handleCount(subId: String, filters: List<Filter>) {
        val (admitted, carried) = admit(subId, filters, count = true) ?: return
        membershipGate?.gateFilters(admitted, authed)?.let { reason ->
            send(RelayMessage.Closed(subId, reason))
            return
        }
        pGateFilters?.invoke(admitted, authed)?.let { reason ->
            send(RelayMessage.Closed(subId, reason))
            return
        }
        val visibility = nip29?.let { n ->
            when (val g = n.gateReq(admitted, authed)) {
                is Nip29Endpoints.ReqGate.Closed -> {
                    send(RelayMessage.Closed(subId, g.wire)); return
                }
                is Nip29Endpoints.ReqGate.Allowed -> g.visibility
            }
        } ?: EventVisibility.ALL
        val effectiveVisibility = visibility and readGate.visibility(authed)
        val result = try {
            withContext(blockingQueryDispatcher) {
                handleCountResult(effectiveVisibility, admitted, carried)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            send(RelayMessage.Closed(subId, RejectPrefix.Error.format("count failed")))
            return
        }
        // Null leaves the approximate flag off the wire when the count is exact.
        send(RelayMessage.Count(subId, result.count, if (result.approximate) true else null, result.hllHex))
    }

    /** Runs the REQ/COUNT policy decision; on CLOSED replies and returns null, else the effective
     * filters with any plans the policy carried. */
    private suspend fun admit(
        subId: String,
        filters: List<Filter>,
        count: Boolean = false,
    ): Pair<List<Filter>, QueryPlans?>? {
        val (decision, plans) = decide {
            if (count) policy.evaluateCount(this, subId, filters) else policy.evaluateReq(this, subId, filters)
        }
        return when (decision) {
            is ReqDecision.Closed -> {
                send(RelayMessage.Closed(subId, decision.wire()))
                null
            }
            is ReqDecision.Accept -> decision.filters to plans
        }
    }

    /** Evaluates [block] on the blocking-query dispatcher and returns its result together with
     * whatever plans were carried during the evaluation. */
    private suspend fun <T> decide(block: () -> T): Pair<T, QueryPlans?> {
        // Cleared before and after the evaluation, so plans carried for one decision are never
        // read back by the next.
        carriedPlans = null
        // [block] runs on another thread. That is why [carriedPlans] is volatile.
        val decision = withContext(blockingQueryDispatcher) { block() }
        val plans = carriedPlans
        carriedPlans = null
        return decision to plans
    }

    private fun handleClose(subId: String) {
        if (subIds.remove(subId)) {
            registry.unregister(connId, subId)
        }
    }

    private suspend fun handleNegOpen(subId: String, filter: Filter, initialMsgHex: String) {
        val (decision, plans) = decide { policy.evaluateNegOpen(this, subId, filter) }
        when (decision) {
            is ReqDecision.Closed -> {
                send(RelayMessage.NegErr(subId, decision.wire()))
                return
            }
            is ReqDecision.Accept -> {}
        }
        membershipGate?.gateSync(authed)?.let { reason ->
            send(RelayMessage.NegErr(subId, reason))
            return
        }
        nip29?.let { n ->
            val g = n.gateReq(listOf(filter), authed)
            if (g is Nip29Endpoints.ReqGate.Closed) {
                send(RelayMessage.NegErr(subId, g.wire))
                return
            }
        }
        // With gated kinds configured, the filter must name its kinds and none may be gated.
        val kinds = filter.kinds
        // Null kinds means the filter is unbounded, which could reach gated kinds, so it is
        // refused too.
        if (syncGatedKinds.isNotEmpty() && (kinds == null || kinds.any { it in syncGatedKinds })) {
            send(RelayMessage.NegErr(subId, RejectPrefix.Blocked.format("sync is unavailable for read-gated kinds; bound the filter's kinds")))
            return
        }
        // Sync is offered only when the store implements [PostingsQuery].
        val postings = query as? PostingsQuery
        if (postings == null) {
            send(RelayMessage.NegErr(subId, RejectPrefix.Blocked.format("sync is not supported here")))
            return
        }
        val initial = initialMsgHex.hexToBytesStrict()
        if (initial == null) {
            policy.onMalformed(this)
            send(RelayMessage.NegErr(subId, RejectPrefix.Invalid.format("malformed negentropy message")))
            return
        }
        // Any session already under this subId is closed before the cap is read, so a repeated
        // NEG-OPEN replaces its old session.
        negSessions.close(connId, subId)
        val cap = negSessions.admissionCap(connId)
        // A cap of 0 means this connection has no sync items left to admit.
        if (cap == 0) {
            send(RelayMessage.NegErr(subId, RejectPrefix.Blocked.format("sync item budget exhausted for this connection")))
            return
        }
        val result = try {
            withContext(blockingQueryDispatcher) { postings.postings(filter, cap, plans) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            send(RelayMessage.NegErr(subId, RejectPrefix.Error.format("query failed")))
            return
        }
        when (result) {
            is PostingsResult.TooBig -> {
                send(RelayMessage.NegErr(subId, RejectPrefix.Blocked.format("filter matches too many events")))
                return
            }
            is PostingsResult.Ok -> {}
        }
        val reply = try {
            val storage = ArrayStorage.wrap(result.records)
            val engine = Negentropy(storage, negSessions.frameSizeLimit)
            when (val r = withContext(Dispatchers.Default) { engine.reconcile(initial) }) {
                is ReconcileResult.Error -> {
                    policy.onMalformed(this)
                    RelayMessage.NegErr(subId, RejectPrefix.Invalid.format(r.reason))
                }
                is ReconcileResult.Ok -> {
                    val response = r.response
                    if (response == null) {
                        RelayMessage.NegErr(subId, RejectPrefix.Error.format("internal reconcile error"))
                    } else {
                        // A session is recorded only after the first reply succeeds, counting the
                        // size of the wrapped storage.
                        negSessions.open(connId, subId, storage.size, engine)
                        RelayMessage.NegMsg(subId, response.toHex())
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            RelayMessage.NegErr(subId, RejectPrefix.Error.format("internal reconcile error"))
        }
        send(reply)
    }

    private suspend fun handleNegMsg(subId: String, hex: String) {
        val engine = negSessions.engineFor(connId, subId)
        if (engine == null) {
            send(RelayMessage.NegErr(subId, NEG_UNKNOWN_SUB))
            return
        }
        val bytes = hex.hexToBytesStrict()
        if (bytes == null) {
            policy.onMalformed(this)
            // Every failed reconcile closes the session, so further NEG-MSG frames for this id get
            // [NEG_UNKNOWN_SUB].
            negSessions.close(connId, subId)
            send(RelayMessage.NegErr(subId, RejectPrefix.Invalid.format("malformed negentropy message")))
            return
        }
        when (val r = withContext(Dispatchers.Default) { engine.reconcile(bytes) }) {
            is ReconcileResult.Error -> {
                policy.onMalformed(this)
                negSessions.close(connId, subId)
                send(RelayMessage.NegErr(subId, RejectPrefix.Invalid.format(r.reason)))
            }
            is ReconcileResult.Ok -> {
                val response = r.response
                if (response == null) {
                    negSessions.close(connId, subId)
                    send(RelayMessage.NegErr(subId, RejectPrefix.Error.format("internal reconcile error")))
                } else {
                    send(RelayMessage.NegMsg(subId, response.toHex()))
                }
            }
        }
    }

    /** Enqueues a frame that holds no permit. */
    private fun send(message: RelayMessage) {
        // The result is ignored: after [outbound] closes, frames are silently dropped. No permit
        // is held, so nothing needs releasing.
        outbound.trySend(Outbound(RelayMessage.encode(message), null))
    }

    /** Enqueues a historical frame, suspending for a history permit first. Returns false when the
     * writer is gone. */
    private suspend fun sendHistorical(message: RelayMessage): Boolean {
        // The permit is taken before enqueueing and returned if the enqueue fails. This keeps
        // [inFlightEvents] equal to the frames the writer still owes.
        historyPermits.acquire()
        if (outbound.trySend(Outbound(RelayMessage.encode(message), historyPermits)).isSuccess) {
            return true
        }
        historyPermits.release()
        return false
    }

    /** Live fan-out: drops the frame when no live permit is free, and kills the connection after
     * [OutboundOptions.killAfterConsecutiveDrops] consecutive drops. */
    override fun offerEvent(subId: String, event: Event) {
        if (!livePermits.tryAcquire()) {
            // The streak counts only consecutive drops. With killAfterConsecutiveDrops = 3, the
            // third drop in a row kills the connection.
            if (++liveDropStreak >= options.killAfterConsecutiveDrops) kill("persistent live overflow ($liveDropStreak consecutive live events dropped)")
            return
        }
        // Any successful acquire resets the streak.
        liveDropStreak = 0
        val o = Outbound(RelayMessage.encode(RelayMessage.Event(subId, event)), livePermits)
        // [outbound] is unlimited, so trySend fails only once it is closed.
        if (!outbound.trySend(o).isSuccess) {
            livePermits.release() // refused: the writer is gone, so the frame dies
        }
    }

    /**
     * Buffered frames bypass both permit pools.
     */
    override fun offerBuffered(subId: String, event: Event) {
        send(RelayMessage.Event(subId, event))
    }

    override fun offerEose(subId: String) {
        send(RelayMessage.Eose(subId))
    }

    override fun offerClosed(subId: String, message: String) {
        // [subIds] is updated on the loop coroutine through [control], not here.
        control.trySend(Control.SubscriptionClosed(subId))
        send(RelayMessage.Closed(subId, message))
    }

    /** Event frames currently holding a history or live permit. */
    private fun inFlightEvents(): Int =
        (options.historyCapacity - historyPermits.availablePermits) +
            (options.liveCapacity - livePermits.availablePermits)

    private fun kill(reason: String) {
        // close returns true only on the first call, so a repeated kill logs once.
        if (outbound.close()) Log.info("conn") { "conn $connId: killed — $reason" }
        // Cancelling the session ends the read loop's select and leads to teardown.
        session.cancel(CancellationException("connection $connId killed: $reason"))
    }

    private companion object {
        const val DEFAULT_LIMIT = 500
        const val MAX_LIMIT = 5000
        const val NEG_IDLE_TIMEOUT = "closed: sync session timed out; NEG-OPEN again to resume"
        const val NEG_UNKNOWN_SUB = "closed: unknown subscription id"
    }
}
