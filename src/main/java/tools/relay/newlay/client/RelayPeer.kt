package tools.relay.newlay.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.wire.ClientMessage
import tools.relay.newlay.core.wire.RelayMessage

/**
 * One relay WebSocket connection with a reconnect loop, multiplexed subscriptions,
 * backoff between attempts, and optional challenge-response auth.
 */
public class RelayPeer(
    public val url: String,
    private val config: RelayPeerConfig = RelayPeerConfig(),
    private val health: PeerHealthSink = PeerHealthSink.Noop,
    clockMillis: (() -> Long)? = null,
    httpClient: HttpClient? = null,
    private val auth: ClientAuth? = null,
) : SyncPeer {
    // Injectable millisecond clock for health timestamps, backoff deadlines and RTT;
    // defaults to monotonic time since construction.
    private val originMark = TimeSource.Monotonic.markNow()
    private val clock: () -> Long = clockMillis ?: { originMark.elapsedNow().inWholeMilliseconds }

    private val ownsClient = httpClient == null
    private val client: HttpClient =
        httpClient ?: HttpClient(CIO) { install(WebSockets) }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow<PeerState>(PeerState.Connecting)
    public val state: StateFlow<PeerState> = _state.asStateFlow()

    // Every decoded relay->client message, tee'd for observers.
    private val _inbound = MutableSharedFlow<RelayMessage>(replay = 0, extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    public val inbound: SharedFlow<RelayMessage> = _inbound.asSharedFlow()

    // The live socket; null between sessions.
    private val sessionFlow = MutableStateFlow<DefaultClientWebSocketSession?>(null)
    // Guards subs, pendingOks, counts, negs, subSeq and closing.
    private val mutex = Mutex()
    private var closing = false

    private class SubHandle(val subId: String, val filters: List<Filter>, capacity: Int) {
        val items: Channel<SubscriptionItem> = Channel(capacity)
    }
    private val subs = HashMap<String, SubHandle>()
    private var subSeq = 0L

    // FIFO per event-id handles concurrent same-id publishes.
    private val pendingOks = HashMap<String, ArrayDeque<CompletableDeferred<OkResult>>>()
    private val counts = HashMap<String, CompletableDeferred<RelayMessage.Count>>()
    private val negs = HashMap<String, NegSessionImpl>()

    private var authed = false          // relay has accepted our AUTH
    // Event id of the AUTH we sent whose OK is still outstanding.
    private var authPendingId: String? = null
    // Auth-required CLOSED messages held back while our AUTH is outstanding, keyed by sub id.
    private val authDeferredCloses = HashMap<String, String>()

    private val manager: Job = scope.launch { runConnectLoop() }

    private suspend fun runConnectLoop() {
        var attempt = 0
        while (true) {
            _state.value = PeerState.Connecting
            val session = try {
                withTimeout(config.connectTimeoutMillis) { client.webSocketSession(url) }
            } catch (te: TimeoutCancellationException) {
                health.connectFailed(url, clock(), te.message ?: te::class.simpleName)
                attempt++
                backoffWait(attempt)
                continue
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                health.connectFailed(url, clock(), e.message ?: e::class.simpleName)
                attempt++
                backoffWait(attempt)
                continue
            }
            health.connectSucceeded(url, clock())
            // Auth state is per connection: a challenge answered on the old socket says nothing
            // about the new one, and a stale authPendingId could match an unrelated OK.
            authed = false  // new session → re-auth on the new connection
            authPendingId = null
            authDeferredCloses.clear()
            val connectedAt = TimeSource.Monotonic.markNow()
            var disconnectReason: String? = null
            try {
                // Re-send every open subscription so a silent reconnect is an
                // invisible gap for the caller.
                val current = mutex.withLock { subs.values.toList() }
                for (sub in current) {
                    // The REQs go out before sessionFlow is published, so callers waiting in
                    // awaitSession cannot send on this socket ahead of the re-sent subscriptions.
                    session.send(Frame.Text(ClientMessage.encode(ClientMessage.Req(sub.subId, sub.filters))))
                }
                sessionFlow.value = session
                _state.value = PeerState.Connected
                for (frame in session.incoming) {
                    if (frame is Frame.Text) dispatch(frame.readText())
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                disconnectReason = e.message ?: e::class.simpleName
            } finally {
                // Clear the session before failing pending waiters so no new request can pick up
                // the dying socket. Every OK, COUNT and negentropy waiter then fails with
                // PeerDisconnectedException rather than waiting out its timeout.
                sessionFlow.value = null
                mutex.withLock { failPendingLocked(PeerDisconnectedException(url)) }
                runCatching { session.cancel() }
            }
            health.disconnected(url, clock(), disconnectReason)
            // Reset the attempt counter only after a connection held for at least
            // stableConnectionMillis, so a relay that accepts and then drops at once keeps growing
            // the backoff instead of retrying at the first delay forever.
            if (connectedAt.elapsedNow().inWholeMilliseconds >= config.stableConnectionMillis) {
                attempt = 0
            }
            attempt++
            backoffWait(attempt)
        }
    }

    private suspend fun backoffWait(attempt: Int) {
        val delayMs = config.backoff.delayMillis(attempt)
        _state.value = PeerState.Backoff(clock() + delayMs, attempt)
        delay(delayMs)
    }

    // Requires mutex held.
    private fun failPendingLocked(cause: PeerException) {
        for (deque in pendingOks.values) for (d in deque) d.completeExceptionally(cause)
        pendingOks.clear()
        for (d in counts.values) d.completeExceptionally(cause)
        counts.clear()
        for (neg in negs.values) neg.inbox.close(cause)
        negs.clear()
    }

    private suspend fun dispatch(text: String) {
        val decoded = when (val result = RelayMessage.decode(text)) {
            is RelayMessage.DecodeResult.Ok -> result.message
            is RelayMessage.DecodeResult.Malformed -> return // malformed: drop silently
        }
        // DROP_OLDEST with no replay means tryEmit never suspends dispatch; slow observers lose
        // old messages instead of stalling the socket.
        _inbound.tryEmit(decoded)
        when (decoded) {
            is RelayMessage.Event -> {
                health.eventsReceived(url, 1)
                val sub = mutex.withLock { subs[decoded.subId] } ?: return
                // A full subscription buffer is not waited on, because that would block every
                // other message on this socket. The sub is torn down instead.
                if (sub.items.trySend(SubscriptionItem.Event(decoded.event)).isFailure) overflowSub(sub)
            }
            is RelayMessage.Eose -> {
                val sub = mutex.withLock { subs[decoded.subId] } ?: return
                if (sub.items.trySend(SubscriptionItem.Eose).isFailure) overflowSub(sub)
            }
            is RelayMessage.Closed -> {
                // An auth-required/restricted CLOSED for a still-open subscription is
                // not terminal when we can authenticate: keep the sub registered so it
                // is re-sent once the relay accepts our AUTH, and leave the caller's
                // collector undisturbed.
                if (isAuthRequired(decoded.message) && auth != null && !authed) {
                    // The sub stays registered and nothing is forwarded, so the REQ is re-sent
                    // after our AUTH is accepted. If the collector has already gone, the CLOSED is
                    // handled as terminal below.
                    val stillLive = mutex.withLock { subs.containsKey(decoded.subId) }
                    if (stillLive) {
                        authDeferredCloses[decoded.subId] = decoded.message
                        return
                    }
                }
                if (isAuthRequired(decoded.message)) {
                    health.authRejected(url, clock(), decoded.message)
                }
                // Any of the three maps may own this id, since sub, count and neg ids share one
                // sequence with distinct prefixes. All three are removed under a single lock.
                val (closedSub, closedNeg, closedCount) = mutex.withLock {
                    Triple(subs.remove(decoded.subId), negs.remove(decoded.subId), counts.remove(decoded.subId))
                }
                // trySend can fail on a full buffer, and close() still ends the collector's loop
                // either way.
                closedSub?.let { it.items.trySend(SubscriptionItem.Closed(decoded.message)); it.items.close() }
                closedNeg?.inbox?.trySend(NegInbound.Unsupported("CLOSED: ${decoded.message}"))
                closedCount?.completeExceptionally(PeerRequestException("COUNT refused: ${decoded.message}"))
            }
            is RelayMessage.Ok -> {
                // An OK matching our AUTH event id is the auth verdict and is never handed to a
                // publish waiter with the same id.
                if (decoded.eventIdHex == authPendingId) {
                    authPendingId = null
                    if (decoded.accepted) {
                        // Authenticated: re-send every open subscription, including
                        // those the relay CLOSED while we were unauthenticated.
                        authed = true
                        authDeferredCloses.clear()
                        resubscribeAll()
                    } else {
                        // Relay rejected our AUTH; report it and stay unauthenticated.
                        health.authRejected(url, clock(), decoded.message)
                        val refused = mutex.withLock { authDeferredCloses.mapNotNull { (id, msg) -> subs.remove(id)?.let { it to msg } } }
                        authDeferredCloses.clear()
                        for ((sub, msg) in refused) { sub.items.trySend(SubscriptionItem.Closed(msg)); sub.items.close() }
                    }
                    return
                }
                val waiter = mutex.withLock {
                    val deque = pendingOks[decoded.eventIdHex]
                    // The oldest waiter for this id gets the OK. Two concurrent publishes of the
                    // same event each receive one OK in order, and the empty deque is dropped so
                    // the map does not grow.
                    val first = deque?.removeFirstOrNull()
                    if (deque != null && deque.isEmpty()) pendingOks.remove(decoded.eventIdHex)
                    first
                }
                waiter?.complete(OkResult(decoded.eventIdHex, decoded.accepted, decoded.message))
            }
            is RelayMessage.Count -> mutex.withLock { counts.remove(decoded.subId) }?.complete(decoded)
            is RelayMessage.NegMsg -> {
                val neg = mutex.withLock { negs[decoded.subId] }
                neg?.sawNegMsg = true
                neg?.inbox?.trySend(NegInbound.Msg(decoded.hex))
            }
            is RelayMessage.NegErr -> {
                val neg = mutex.withLock { negs.remove(decoded.subId) }
                neg?.inbox?.trySend(NegInbound.Unsupported(decoded.reason))
            }
            is RelayMessage.Notice -> {
                // Fail-fast within ONE exchange: a NOTICE before any NEG-MSG means
                // "connected, doesn't speak negentropy" — never an indefinite hang.
                val unanswered = mutex.withLock { negs.values.filter { !it.sawNegMsg }.also { l -> l.forEach { negs.remove(it.subId) } } }
                for (neg in unanswered) neg.inbox.trySend(NegInbound.Unsupported("NOTICE: ${decoded.message}"))
            }
            // On AUTH, sign an auth event for this connection's challenge and reply.
            // Without a ClientAuth (null), AUTH is ignored.
            is RelayMessage.Auth -> {
                val clientAuth = auth ?: return
                val ev = clientAuth.authEvent(url, decoded.challenge)
                // Recorded before sending so the OK cannot arrive ahead of the id it must match. A
                // newer challenge replaces the pending id.
                authPendingId = ev.id.hex
                trySend(ClientMessage.Auth(ev))
            }
            // Other relay->client kinds are connection-level; recognized, no-op.
            is RelayMessage.Limits -> {}
        }
    }

    private suspend fun overflowSub(sub: SubHandle) {
        // Removed first so a later reconnect or resubscribeAll does not re-send a REQ for a stream
        // whose channel is already closed with an error.
        mutex.withLock { subs.remove(sub.subId) }
        sub.items.close(PeerRequestException("subscription ${sub.subId} overflowed client buffer"))
        trySend(ClientMessage.Close(sub.subId))
    }

    // True for an `auth-required` or `restricted` CLOSED — the auth-retryable rejections.
    private fun isAuthRequired(message: String): Boolean =
        message.startsWith("auth-required", true) || message.startsWith("restricted", true)

    // Re-send every open subscription's REQ on the current live session. Called
    // after a successful AUTH so no collector is left waiting on a withdrawn
    // CLOSED. A sub that overflowed was already removed, so this only re-issues
    // what is still registered.
    private suspend fun resubscribeAll() {
        val current = mutex.withLock { subs.values.toList() }
        for (sub in current) trySend(ClientMessage.Req(sub.subId, sub.filters))
    }

    private suspend fun awaitSession(): DefaultClientWebSocketSession {
        return withTimeout(config.requestTimeoutMillis) {
            // Suspends through Connecting and Backoff until a live session exists. It throws
            // TimeoutCancellationException after requestTimeoutMillis.
            combine(sessionFlow, _state) { s, _ -> s }.filterNotNull().first()
        }
    }

    public suspend fun send(msg: ClientMessage) {
        val session = awaitSession()
        session.send(Frame.Text(ClientMessage.encode(msg)))
    }

    /** Best-effort fire-and-forget send on the current session; dropped while disconnected. */
    private fun trySend(msg: ClientMessage) {
        val s = sessionFlow.value ?: return
        s.outgoing.trySend(Frame.Text(ClientMessage.encode(msg)))
    }

    private suspend fun nextSubId(prefix: String): String =
        mutex.withLock { "$prefix-${++subSeq}" }

    /** Publish and await this relay's OK, bounded by requestTimeoutMillis. */
    override suspend fun publish(event: Event): OkResult {
        val waiter = CompletableDeferred<OkResult>()
        // The waiter is registered before the EVENT is sent so a fast OK cannot arrive with no
        // waiter to complete.
        mutex.withLock { pendingOks.getOrPut(event.id.hex) { ArrayDeque() }.addLast(waiter) }
        val sent = clock()
        try {
            send(ClientMessage.Event(event))
            val result = withTimeout(config.requestTimeoutMillis) { waiter.await() }
            // RTT is measured from before send, so it includes any wait in awaitSession for a
            // connection.
            health.rttSampled(url, clock() - sent)
            return result
        } finally {
            mutex.withLock {
                val deque = pendingOks[event.id.hex]
                // remove returns false when dispatch or failPendingLocked already took this
                // waiter. The id is dropped only when no other publish of it is still waiting.
                if (deque != null && deque.remove(waiter) && deque.isEmpty()) {
                    pendingOks.remove(event.id.hex)
                }
            }
        }
    }

    /**
     * Subscribe to a live, reconnect-transparent, EOSE-tagged item stream. The socket
     * REQ/CLOSE lifecycle is driven by the caller's collection scope; across reconnects the
     * REQ is re-sent automatically and the Flow stays open. Terminates on relay CLOSED.
     */
    public fun subscribe(filters: List<Filter>): Flow<SubscriptionItem> = flow {
        val subId = nextSubId("sub")
        val handle = SubHandle(subId, filters, config.subscriptionBufferCapacity)
        mutex.withLock {
            // Checked under the same lock close() uses, so no sub can register after close() has
            // drained subs and then wait forever.
            if (closing) throw PeerClosedException(url)
            subs[subId] = handle
        }
        try {
            send(ClientMessage.Req(subId, filters))
            for (item in handle.items) {
                emit(item)
                if (item is SubscriptionItem.Closed) break
            }
        } finally {
            // Runs on normal end, on CLOSED, on a downstream cancel and on error. A CLOSE after a
            // relay CLOSED is redundant but harmless, and it is dropped while disconnected.
            mutex.withLock { subs.remove(subId) }
            trySend(ClientMessage.Close(subId))
        }
    }

    /**
     * One-shot: open a subscription, gather events until its EOSE, close, return the
     * deduplicated (by id) set. A relay CLOSED before EOSE throws [PeerRequestException];
     * exceeding requestTimeoutMillis throws as well.
     */
    override suspend fun fetchOnce(filters: List<Filter>): List<Event> {
        val byId = LinkedHashMap<String, Event>()
        var refusal: String? = null
        withTimeout(config.requestTimeoutMillis) {
            // Returning false stops collection, which cancels the subscribe flow and sends CLOSE.
            // Duplicate ids keep the last copy in first-seen order.
            subscribe(filters).transformWhile<SubscriptionItem, Unit> { item ->
                when (item) {
                    is SubscriptionItem.Event -> {
                        byId[item.event.id.hex] = item.event; true
                    }
                    is SubscriptionItem.Eose -> false  // EOSE: one-shot complete
                    is SubscriptionItem.Closed -> {  // terminal
                        refusal = item.message; false
                    }
                }
            }.collect { }
        }
        // A refused REQ gets CLOSED instead of EOSE. Surface it as a typed error
        // rather than returning a silently-empty result.
        refusal?.let { throw PeerRequestException("subscription refused: $it") }
        return byId.values.toList()
    }

    public suspend fun count(filters: List<Filter>): Long {
        val subId = nextSubId("count")
        val waiter = CompletableDeferred<RelayMessage.Count>()
        mutex.withLock { counts[subId] = waiter }
        val sent = clock()
        try {
            send(ClientMessage.Count(subId, filters))
            return withTimeout(config.requestTimeoutMillis) {
                waiter.await().count
            }.also { health.rttSampled(url, clock() - sent) }
        } finally {
            mutex.withLock { counts.remove(subId) }
        }
    }

    override suspend fun openNeg(filter: Filter, initialMsgHex: String): NegSession {
        val sid = nextSubId("neg")
        val neg = NegSessionImpl(sid)
        mutex.withLock {
            if (closing) throw PeerClosedException(url)
            negs[sid] = neg
        }
        try {
            send(ClientMessage.NegOpen(sid, filter, initialMsgHex))
        } catch (e: Exception) {
            // Unregister on a failed send so the entry does not linger until the next disconnect.
            mutex.withLock { negs.remove(sid) }
            throw e
        }
        return neg
    }

    public suspend fun close() {
        // The early return makes close() idempotent. Setting closing under the lock stops new subs
        // and negs from registering.
        mutex.withLock { if (closing) return; closing = true }
        runCatching { sessionFlow.value?.close(CloseReason(CloseReason.Codes.NORMAL, "closing")) }
        // The loop is joined before the final drain so it cannot re-fill subs or publish a new
        // session afterwards.
        manager.cancel()
        runCatching { manager.join() }
        mutex.withLock {
            for (sub in subs.values) sub.items.close()
            subs.clear()
            failPendingLocked(PeerClosedException(url))
        }
        _state.value = PeerState.Closed
        scope.cancel()
        // An injected HttpClient belongs to the caller and is left open.
        if (ownsClient) client.close()
    }

    internal inner class NegSessionImpl(val subId: String) : NegSession {
        var sawNegMsg = false
        /**
         * Holds up to 8 messages. dispatch uses trySend, so once it is full further relay messages
         * for this session are dropped.
         */
        val inbox: Channel<NegInbound> = Channel(8)

        override suspend fun send(hex: String) {
            this@RelayPeer.send(ClientMessage.NegMsg(subId, hex))
        }

        override suspend fun receive(): NegInbound =
            try {
                // A timeout is converted to PeerRequestException so it does not surface as a
                // cancellation that would look like the caller's own cancel.
                withTimeout(config.requestTimeoutMillis) { inbox.receive() }
            } catch (e: TimeoutCancellationException) {
                throw PeerRequestException("negentropy session $subId timed out: ${e.message}")
            }

        override suspend fun close() {
            // Only the side that removes the entry sends NEG-CLOSE. A session the relay ended with
            // NEG-ERR, CLOSED or NOTICE is not closed a second time.
            if (mutex.withLock { negs.remove(subId) != null }) {
                this@RelayPeer.trySend(ClientMessage.NegClose(subId))
            }
            inbox.close()
        }
    }
}
