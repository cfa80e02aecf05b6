package tools.relay.newlay.server

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

/**
 * One inbound WebSocket session implementing the pairing relay's NIP-01
 * subset. Each connection carries AT MOST ONE subscription (a REQ with a
 * single filter), and may publish `EVENT`s up to a per-connection cap.
 *
 * The read and write loops share a single [coroutineScope]. The read loop
 * also stops when the writer ends; once the read loop ends (client close,
 * rate-limit/size violation, overflow-on-backpressure, deadline) the
 * connection is torn down and the writer stopped.
 */
class PairingConnection(
    val connId: Long,
    private val session: WebSocketSession,
    private val state: PairingRelayState,
    private val limits: PairingLimits,
    private val nowMillis: () -> Long,
) {
    /** This session's writer-fed outbound queue. All output goes through
     *  here, never the raw `session`. */
    internal val out: Channel<PairOut> = Channel(limits.channelCap)

    /**
     * Messages and EVENT publishes use separate windows, so a publish counts against both its
     * message tick and eventRate.
     */
    private val msgRate = PairingRateWindow(nowMillis, limits.rateWindowMillis)
    private val eventRate = PairingRateWindow(nowMillis, limits.rateWindowMillis)

    /**
     * A null value means no live subscription. Any non-null value blocks a further REQ until a
     * matching CLOSE arrives.
     */
    private var subId: String? = null
    private var eventsAttempted = 0

    /**
     * Runs this connection's read and write loops to completion (either
     * the client closes, the deadline fires, or a protocol/size/overflow
     * violation closes the socket). Always removes itself from
     * [state] and closes [out] on exit.
     */
    suspend fun run() {
        coroutineScope {
            val writerJob = launch { writerLoop() }
            try {
                // On deadline this yields null without throwing, and the finally block tears the
                // connection down as it would on any other exit.
                withTimeoutOrNull(limits.connTimeoutMillis) {
                    readLoop(writerJob)
                }
            } finally {
                // Cleanup must run even when the scope is being cancelled or the deadline expired.
                // Without NonCancellable, the suspending join would throw right away and skip
                // releaseConn.
                withContext(NonCancellable) {
                    state.removeSub(connId)
                    // Best-effort Close, then close the queue and briefly
                    // let the writer flush/observe closure before forcing
                    // the writer loop down.
                    out.trySend(PairOut.Close)
                    // Closing the queue ends the writer's `for` loop once the queued Close is
                    // sent. join gets up to 100 ms to let that happen, and cancel forces the
                    // writer down if it didn't.
                    out.close()
                    withTimeoutOrNull(100) { writerJob.join() }
                    writerJob.cancel()
                    // This runs last, after the writer is stopped, so the connection slot is freed
                    // only once nothing more can be written for this connId.
                    state.releaseConn()
                }
            }
        }
    }

    // ── Single writer ───────────────────────────────────────────────────

    private suspend fun writerLoop() {
        try {
            for (msg in out) {
                val sent = withTimeoutOrNull(limits.writerSendTimeoutMillis) {
                    when (msg) {
                        is PairOut.Text -> session.send(Frame.Text(msg.text))
                        is PairOut.Pong -> session.send(Frame.Pong(msg.data))
                        PairOut.Close -> session.send(Frame.Close())
                    }
                }
                // A send that outlasts writerSendTimeoutMillis ends the writer. The select in
                // readLoop sees this through onJoin and ends the read loop as well.
                if (sent == null) break // send hung → peer not draining → tear down
            }
        } catch (_: Exception) {
            // Peer dropped mid-send; the read loop notices on its own.
        }
    }

    // ── Read dispatch (rate/size gates own + cancel the connection) ──────

    private suspend fun readLoop(writerJob: Job) {
        var frag: ByteArray? = null // fragment accumulator, byte-size capped
        while (true) {
            // This waits on both the socket and the writer. If the writer ends (send timeout or
            // peer error), the read loop stops too instead of reading for a dead outbound side.
            val frame = select<Frame?> {
                session.incoming.onReceiveCatching { it.getOrNull() }
                writerJob.onJoin { null }
            } ?: return // channel closed OR writer died → leave
            when (frame) {
                is Frame.Text -> {
                    // Sizes are checked in UTF-8 bytes.
                    val text: ByteArray
                    if (frag == null && frame.fin) {
                        text = frame.data // single unfragmented frame
                    } else {
                        // Fragments are appended and the running total is checked before `fin`, so
                        // an endless run of continuation frames cannot grow past maxFrameBytes.
                        // Each append copies the whole buffer.
                        val acc = (frag ?: ByteArray(0)) + frame.data
                        frag = acc
                        if (acc.size > limits.maxFrameBytes) return // oversized → drop
                        if (!frame.fin) continue
                        text = acc
                        frag = null
                    }
                    // The rate window ticks once per complete text message, not once per fragment.
                    // A message split into 5 frames costs 1 tick.
                    if (msgRate.tick() > limits.rateMsgMax) return
                    // An unfragmented frame skips the accumulator branch, so this is the only size
                    // check it gets. For reassembled messages it repeats the check above.
                    if (text.size > limits.maxFrameBytes) return // guard the SUM
                    val str = text.decodeToString()
                    if (!handleText(str)) return
                }
                is Frame.Ping -> {
                    if (msgRate.tick() > limits.rateMsgMax) return
                    // Reply via the writer, echoing the payload bytes.
                    // trySend: a full queue closes the connection rather
                    // than blocking the read loop.
                    if (out.trySend(PairOut.Pong(frame.data)).isFailure) return
                }
                is Frame.Pong -> if (msgRate.tick() > limits.rateMsgMax) return
                is Frame.Binary -> {
                    // The tick is still counted before leaving, so every received frame is charged
                    // to the window.
                    msgRate.tick()
                    return // binary frame → protocol error
                }
                is Frame.Close -> {
                    msgRate.tick()
                    // trySend never blocks; if the queue is full, the Close from run()'s finally
                    // block is the only other attempt.
                    out.trySend(PairOut.Close) // acknowledge immediately if peer is reading
                    return
                }
            }
        }
    }

    // ── Output helpers ──────────────────────────────────────────────────

    private fun sendNotice(msg: String): Boolean {
        // The handlers return true to keep the connection open. trySend silently drops the reply
        // when the queue is full or closed.
        out.trySend(PairOut.Text(buildJsonArray { add("NOTICE"); add(msg) }.toString()))
        return true
    }

    private fun sendClosed(subId: String, msg: String): Boolean {
        out.trySend(PairOut.Text(buildJsonArray { add("CLOSED"); add(subId); add(msg) }.toString()))
        return true
    }

    private fun sendOk(id: String, ok: Boolean, msg: String): Boolean {
        out.trySend(PairOut.Text(buildJsonArray { add("OK"); add(id); add(ok); add(msg) }.toString()))
        return true
    }

    private fun eoseText(subId: String): String =
        buildJsonArray { add("EOSE"); add(subId) }.toString()

    /**
     * Only JSON strings qualify; a number or boolean in a string slot gives null.
     */
    private fun asStr(el: JsonElement): String? =
        (el as? JsonPrimitive)?.takeIf { it.isString }?.content

    // ── Dispatch: EVENT / CLOSE / REQ ────────────────────────────────────

    private suspend fun handleText(text: String): Boolean {
        // A parse failure is turned into a NOTICE instead of an exception, so malformed JSON does
        // not end the connection.
        val arr = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonArray
            ?: return sendNotice("error: invalid message")
        if (arr.isEmpty()) return sendNotice("error: invalid message")
        val verb = asStr(arr[0]) ?: return sendNotice("error: invalid message")
        return when (verb) {
            "REQ" -> handleReq(arr)
            "EVENT" -> handleEvent(arr)
            "CLOSE" -> handleClose(arr)
            else -> sendNotice("error: unsupported message")
        }
    }

    // ── REQ ─────────────────────────────────────────────────────────────

    private suspend fun handleReq(arr: JsonArray): Boolean {
        if (arr.size < 3 || asStr(arr[1]) == null)
            return sendNotice("error: invalid REQ")
        // This is non-null because the check above returned on a null value.
        val subId = asStr(arr[1])!!
        if (subId.encodeToByteArray().size > limits.subIdMaxBytes)
            // The too-long sub_id is not echoed back; an empty id is used instead.
            return sendClosed("", "error: sub_id too long")
        if (arr.size != 3) return sendClosed(subId, "error: multiple filters not supported")
        if (arr[2] !is JsonObject) return sendClosed(subId, "error: invalid filter")
        // 1-REQ-per-connection: a live subscription already exists on this
        // connection.
        if (this.subId != null)
            return sendClosed(subId, "error: already subscribed, send CLOSE first")

        val pHex = when (val fr = PairingValidation.validateFilter(arr[2])) {
            is PairingValidation.FilterResult.Ok -> fr.pHex
            is PairingValidation.FilterResult.Err -> return sendClosed(subId, "error: ${fr.reason}")
        }

        // Register the subscription with its precomputed EOSE; a #p that
        // already has a live subscriber is refused.
        val eose = eoseText(subId)
        when (state.registerSub(connId, subId, pHex, out, eose)) {
            // subId is recorded only once state accepted the registration. A refused REQ leaves
            // the connection free to subscribe again.
            PairingRelayState.RegisterResult.Ok -> this.subId = subId
            PairingRelayState.RegisterResult.DuplicateP ->
                return sendClosed(subId, "error: #p already has a live subscriber")
            PairingRelayState.RegisterResult.WriterDead ->
                // Writer is gone; end the connection.
                return false
        }
        return true
    }

    // ── EVENT ───────────────────────────────────────────────────────────

    private suspend fun handleEvent(arr: JsonArray): Boolean {
        if (arr.size != 2) return sendNotice("error: invalid EVENT")
        // Per-connection publish rate.
        if (eventRate.tick() > limits.rateEventMax)
            // The rate and cap checks run before parsing the event, so a rejected publish costs no
            // validation or signature work. safeEventId takes the raw element because it may not
            // be an object.
            return sendOk(PairingValidation.safeEventId(arr[1]), false, "rate-limited")
        // eventsAttempted is never decremented, so CLOSE and a fresh REQ do not reset the publish
        // budget.
        if (eventsAttempted >= limits.maxEventsPerConn)
            return sendOk(PairingValidation.safeEventId(arr[1]), false, "error: session event limit reached")
        val ev = arr[1] as? JsonObject
            ?: return sendOk("", false, "invalid: malformed event")
        // created_at is compared in seconds, so the millisecond clock is divided by 1000
        // (1700000000123 ms gives 1700000000).
        val vr = when (val r = PairingValidation.validateEvent(ev, nowMillis() / 1000)) {
            is PairingValidation.EventResult.Ok -> r
            is PairingValidation.EventResult.Err ->
                return sendOk(PairingValidation.safeEventId(ev), false, "invalid: ${r.reason}")
        }
        // Signature check; a non-null result is the rejection message.
        PairingValidation.verifyEventSig(ev)?.let { return sendOk(vr.idHex, false, it) }

        // The monotonic attempted-publish cap counts every event that
        // cleared cheap validation AND signature verification — duplicates
        // and successful deliveries both count once.
        eventsAttempted++

        // Dedup reservation. A duplicate still counted against the
        // attempted-publish cap just above.
        return when (state.reserveId(vr.idHex)) {
            PairingRelayState.ReserveResult.Duplicate ->
                sendOk(vr.idHex, false, "duplicate: already seen")
            PairingRelayState.ReserveResult.AtCapacity ->
                sendOk(vr.idHex, false, "relay at capacity")
            PairingRelayState.ReserveResult.Reserved -> {
                when (val d = state.deliverSingle(vr.pHex, ev)) {
                    PairingRelayState.DeliverResult.Delivered -> sendOk(vr.idHex, true, "")
                    PairingRelayState.DeliverResult.SendFailed -> {
                        // The reservation is released on failure, so the same event id can be
                        // retried later. Only a Delivered event keeps its id marked as seen.
                        state.unreserveId(vr.idHex)
                        sendOk(vr.idHex, false, "delivery failed")
                    }
                    is PairingRelayState.DeliverResult.Rejected -> {
                        // Pass the rejection reason through unchanged.
                        state.unreserveId(vr.idHex)
                        sendOk(vr.idHex, false, d.reason)
                    }
                }
            }
        }
    }

    // ── CLOSE ───────────────────────────────────────────────────────────
    // Idempotent: tolerates a CLOSE for an unknown sub_id, and allows a
    // fresh REQ after CLOSE.

    private suspend fun handleClose(arr: JsonArray): Boolean {
        if (arr.size != 2) return sendNotice("error: invalid CLOSE")
        val sid = asStr(arr[1]) ?: return sendNotice("error: invalid CLOSE")
        // A CLOSE naming a different or unknown sub_id is accepted and leaves the live
        // subscription in place.
        if (subId == sid) {
            state.removeSub(connId)
            subId = null
        }
        return true
    }
}
