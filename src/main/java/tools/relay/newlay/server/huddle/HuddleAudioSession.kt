package tools.relay.newlay.server.huddle

import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.core.toHex
import tools.relay.newlay.policy.Nip42
import tools.relay.newlay.server.canonicalUuidOrNull
import tools.relay.newlay.server.secureRandomBytes

/**
 * Per-connection huddle audio session:
 * `challenge → auth → membership check → room admission →
 * frame relay until disconnect → teardown`.
 */
public class HuddleAudioSession(
    private val runtime: HuddleRuntime,
    private val channelIdRaw: String,
    private val ws: WebSocketSession,
) {
    /**
     * Written by the heartbeat coroutine and by the receive loop, which may run on different
     * threads, so the field is volatile. Increment and reset are not atomic together, and a reset
     * racing an increment can be lost.
     */
    @Volatile
    private var missedPongs: Int = 0

    public suspend fun run() {
        val channelId = canonicalUuidOrNull(channelIdRaw) ?: run {
            ws.close(CloseReason(CloseReason.Codes.CANNOT_ACCEPT, "channel id must be a UUID"))
            return
        }

        // 1. Challenge (fresh 32-byte hex).
        val challenge = secureRandomBytes(32).toHex()
        ws.send(Frame.Text("""{"type":"challenge","challenge":"$challenge"}"""))

        // 2. Auth within the window.
        val auth = withTimeoutOrNull(AUTH_TIMEOUT_MILLIS) { awaitAuth() } ?: return
        val event = auth.event
        val verdict = Nip42.validate(
            event,
            challenge,
            runtime.relayUrls,
            runtime.nowMillis(),
        )
        // The cheaper NIP-42 checks run first. The signature check runs only when they pass, and
        // on Dispatchers.Default because it is CPU-bound.
        val authOk = verdict is Nip42.Result.Valid &&
            withContext(Dispatchers.Default) { EventVerifier.isEventValid(event) }
        if (!authOk) {
            sendJson("""{"type":"error","message":"auth failed"}""")
            return
        }
        val pubkey: PubKey = event.pubkey

        // 3a. Relay-membership gate.
        runtime.relayMember?.let { isRelayMember ->
            if (!isRelayMember(pubkey)) {
                sendJson("""{"type":"error","message":"restricted: not a relay member"}""")
                return
            }
        }

        // 3b. Group membership.
        val parentRaw = auth.parentChannelId
        val resolvedParent = ensureMembership(channelId, pubkey, parentRaw) ?: run {
            sendJson("""{"type":"error","message":"not a member"}""")
            return
        }

        // Refuse when this deployment has no audio support.
        if (!runtime.audioAvailable) {
            sendJson(
                """{"type":"error","code":"huddle_audio_unavailable",""" +
                    """"message":"huddle audio unavailable in this deployment"}""",
            )
            return
        }

        // 5. Per-room registry slot + admission.
        val room = runtime.registry.getOrCreate(channelId)

        // A missing extension record counts as not ended.
        val ended = runtime.directory.group(channelId).ext?.archived
        // A null ext or a null archived flag leaves ended null, which is treated as not ended
        // here. ensureMembership has already denied record-less groups.
        if (ended == true) {
            sendJson("""{"type":"error","message":"huddle has ended"}""")
            // getOrCreate may have created this room's registry slot; roll it back.
            runtime.registry.cleanupIfEmpty(channelId)
            return
        }

        // Only audio protocol v2 is accepted.
        val protocolVersion = auth.protocolVersion
        if (protocolVersion != 2) {
            sendJson(
                """{"type":"error","code":"unsupported_version",""" +
                    """"message":"huddle audio protocol v${protocolVersion} not supported; relay max is v2",""" +
                    """"current_version":2}""",
            )
            // Rejected before addPeer, so an unsupported version never pins the room's version.
            runtime.registry.cleanupIfEmpty(channelId)
            return
        }
        val admission = room.addPeer(pubkey.hex, protocolVersion)
        when (admission) {
            Admission.Ended -> {
                // Room archived between the pre-check and here.
                sendJson("""{"type":"error","code":"room_ended","message":"huddle has ended"}""")
                return
            }
            Admission.Full -> {
                sendJson("""{"type":"error","code":"room_full","message":"room participant capacity reached"}""")
                return
            }
            is Admission.VersionMismatch -> {
                sendJson(
                    """{"type":"error","code":"upgrade_required",""" +
                        """"message":"this huddle is using audio protocol v${admission.pinned}; """ +
                        """your client requested v${admission.requested}",""" +
                        """"pinned_version":${admission.pinned},""" +
                        """"requested_version":${admission.requested}}""",
                )
                return
            }
            is Admission.Ok -> Unit
        }
        // The cast is sound because every other Admission branch above returns.
        val peer = (admission as Admission.Ok).peer
        Log.info("huddle") { "peer joined $channelId index=${peer.peerIndex} ${pubkey.hex.take(8)}" }

        // Broadcast joined (with the roster snapshot the peers use).
        room.broadcastControl(joinedMessage(peer, room.rosterSnapshot()))
        // The revision comes from the admission, not the roster snapshot, which is read later and
        // may already reflect further joins.
        runtime.emitter.participantJoined(channelId, resolvedParent, pubkey.hex, admission.revision, peer.admissionId)

        // Send loop on the media dispatcher and heartbeat alongside; the
        // receive loop runs inline until the peer leaves or disconnects.
        try {
            // coroutineScope waits for the sender and heartbeat to finish after cancellation, so
            // teardown never runs while either is still using the socket.
            coroutineScope {
                val sender = launch(runtime.mediaDispatcher) { sendLoop(peer) }
                // Ping on cadence, close after MAX_MISSED_PONGS unanswered pings.
                val heartbeat = launch { heartbeatLoop() }
                try {
                    recvLoop(room, peer)
                } finally {
                    sender.cancel()
                    heartbeat.cancel()
                }
            }
        } finally {
            // Teardown runs in finally, so it also runs when the receive loop throws or the
            // coroutine is cancelled. Every path that reached admission therefore removes the
            // peer.
            teardown(room, peer, channelId, resolvedParent)
        }
    }

    private suspend fun awaitAuth(): AuthMsg? {
        for (frame in ws.incoming) {
            val text = frame as? Frame.Text ?: continue
            val raw = text.readText()
            // This counts UTF-16 chars rather than bytes, so a multibyte payload can exceed 8 KiB
            // in bytes and still pass.
            if (raw.length > MAX_TEXT_FRAME_BYTES) continue
            val obj = try {
                Json.parseToJsonElement(raw) as? JsonObject
            } catch (_: Exception) {
                continue
            } ?: continue
            // Frames that are not a well-formed auth message are skipped rather than failing the
            // session; only the timeout or socket close ends the wait.
            if ((obj["type"] as? JsonPrimitive)?.content != "auth") continue
            val evObj = obj["event"] as? JsonObject ?: continue
            val parsed = EventCodec.parse(evObj.toString()) as? ParseResult.Ok ?: continue
            val event = parsed.event ?: continue
            val parent = (obj["parent_channel_id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // A missing or non-integer protocol_version defaults to 1, which the v2 check later
            // rejects as unsupported.
            val version = (obj["protocol_version"] as? JsonPrimitive)?.intOrNull ?: 1
            return AuthMsg(event, parent, version)
        }
        return null // socket closed before auth
    }

    /**
     * Resolve the parent channel id and gate membership. Unmanaged,
     * record-less and archived groups are denied. Ephemeral rooms need a
     * valid `parent_channel_id` backed by a start link from the room's
     * creator. Private rooms admit existing members; a non-member is
     * auto-added only to an ephemeral room whose parent it belongs to.
     */
    private suspend fun ensureMembership(channelId: String, pubkey: PubKey, parentRaw: String?): String? {
        val state = runtime.directory.group(channelId)
        val record = state.ext ?: return null
        if (!state.managed) return null
        if (record.archived) return null

        val parent: String = if (record.ephemeral) {
            if (parentRaw == null) return null
            val parsedParent = canonicalUuidOrNull(parentRaw) ?: return null
            // The start link must come from the room's recorded creator. A parent that merely
            // exists does not open an ephemeral room.
            if (!runtime.links.startLinkExists(parsedParent, record.createdBy, channelId)) return null
            parsedParent
        } else {
            channelId // Non-ephemeral rooms are their own parent.
        }

        // Existing members and public rooms are admitted directly.
        if (runtime.directory.isMember(channelId, pubkey) || !state.`private`) {
            return parent
        }
        // Auto-joining is only allowed for ephemeral rooms, and only for
        // members of the parent channel.
        if (!record.ephemeral) {
            return null
        }
        if (!runtime.directory.isMember(parent, pubkey)) {
            return null
        }

        // Reached only for a private ephemeral room when the caller belongs to the parent channel.
        runtime.autoAddMember(channelId, pubkey)
        return parent
    }

    private suspend fun recvLoop(room: HuddleRoom, peer: HuddlePeer) {
        for (frame in ws.incoming) {
            when (frame) {
                is Frame.Binary -> {
                    val data = frame.readBytes()
                    // Frames that fail v2 validation are dropped silently and never relayed to
                    // other peers.
                    if (HuddleWire.isValidV2Frame(data)) {
                        room.broadcastFrame(peer, data)
                    }
                    // Invalid v2 binary frames dropped.
                }
                is Frame.Text -> {
                    val raw = frame.readText()
                    if (raw.length > MAX_TEXT_FRAME_BYTES) continue
                    val element = try {
                        Json.parseToJsonElement(raw)
                    } catch (_: Exception) {
                        null
                    }
                    val type = (element as? JsonObject)
                        ?.get("type") as? JsonPrimitive
                    // An explicit leave ends the loop the same way a socket close does, so both go
                    // through the same teardown.
                    if (type?.content == "leave") break
                    // Other control messages ignored.
                }
                is Frame.Pong -> {
                    // Any pong = alive. Reset the miss count so a slow-but-responsive
                    // peer is never disconnected.
                    missedPongs = 0
                }
                is Frame.Ping -> {
                    // Echo the ping payload back.
                    ws.send(Frame.Pong(frame.readBytes()))
                }
                is Frame.Close -> break
            }
        }
    }

    /**
     * Per-peer transmit loop: drain the control channel (before audio),
     * fall back to the audio channel. Exits when the WebSocket send
     * fails (socket gone) or the control channel is closed by a
     * reconnect resync.
     */
    private suspend fun sendLoop(peer: HuddlePeer) {
        try {
            while (true) {
                // `tryReceive` reports the channel-closed state instead
                // of throwing.
                val ctrlResult = peer.ctrl.tryReceive()
                // A closed control channel means the peer is being resynced. The socket is closed
                // so the client rejoins and gets a fresh roster, instead of this loop spinning on
                // a dead channel.
                if (ctrlResult.isClosed) {
                    closeForResync()
                    return
                }
                val ctrlMsg = ctrlResult.getOrNull()
                // Control messages queued before this point are drained first. Only when none is
                // pending does the select let audio compete, so a burst of audio cannot delay
                // roster updates behind it.
                if (ctrlMsg == null) {
                    // Control empty - multiplex control + audio.
                    select<Unit> {
                        peer.ctrl.onReceive { msg -> ws.send(Frame.Text(msg)) }
                        // The audio frame is sent as a single final binary frame.
                        peer.audio.onReceive { frame -> ws.send(Frame.Binary(true, frame)) }
                    }
                } else {
                    ws.send(Frame.Text(ctrlMsg))
                }
            }
        } catch (_: ClosedReceiveChannelException) {
            // select on a closed channel - the resync-triggered teardown.
            closeForResync()
        }
    }

    /**
     * Close the socket with `TRY_AGAIN_LATER` so the client reconnects
     * and resyncs from the join snapshot.
     */
    private suspend fun closeForResync() {
        ws.close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "resync"))
    }

    /** 30s ping; disconnect after 3 unanswered pings (~90s). */
    private suspend fun heartbeatLoop() {
        delay(HEARTBEAT_INTERVAL_MILLIS)
        // missedPongs is raised before each ping and reset to zero by any Pong in recvLoop. It
        // reaches MAX_MISSED_PONGS only after three pings in a row go unanswered: with 30 s
        // spacing, the close comes about 120 s after connect and about 90 s after the first ping.
        while (missedPongs < MAX_MISSED_PONGS) {
            missedPongs++
            ws.send(Frame.Ping(EMPTY_PING))
            delay(HEARTBEAT_INTERVAL_MILLIS)
        }
        Log.info("huddle") { "peer missed $missedPongs pongs — disconnecting" }
        ws.close(CloseReason(CloseReason.Codes.GOING_AWAY, "heartbeat timeout"))
    }

    private suspend fun teardown(room: HuddleRoom, peer: HuddlePeer, channelId: String, parentChannelId: String) {
        // Removal and the ended check happen in one call so only one departing peer sees
        // ended=true and archives the room. A null delta means another path already removed this
        // peer.
        val (delta, ended) = room.removePeerAndCheckEnded(peer)
        // Only broadcast `left` when this peer was still live in the room
        // (a null delta means it had already been removed).
        if (delta != null) {
            room.broadcastControl(
                """{"type":"left","revision":${delta.revision},"pubkey":"${peer.pubkeyHex}",""" +
                    """"peer_index":${peer.peerIndex},"epoch":${peer.epoch}}""",
            )
        }
        // participantLeft is emitted even when delta is null, so its revision may be null;
        // consumers must accept a leave without a revision.
        runtime.emitter.participantLeft(channelId, parentChannelId, peer.pubkeyHex, delta?.revision, peer.admissionId)
        if (ended) {
            // Last peer left: archive and announce the end, else reopen the room.
            Log.info("huddle") { "room $channelId empty — auto-ending huddle" }
            // If archiving fails, the room's ended flag is cleared so later peers can still be
            // admitted, and the registry slot is kept rather than cleaned up.
            if (runtime.archiveBacking(channelId)) {
                runtime.registry.cleanupIfEmpty(channelId)
                runtime.emitter.huddleEnded(channelId, parentChannelId, peer.pubkeyHex)
            } else {
                room.clearEnded()
            }
        } else {
            runtime.registry.cleanupIfEmpty(channelId)
        }
        Log.info("huddle") { "peer left $channelId index=${peer.peerIndex}" }
    }

    private fun joinedMessage(peer: HuddlePeer, roster: RoomSnapshot): String {
        val peersJson = roster.peers.joinToString(",") { rp ->
            """{"pubkey":"${rp.pubkeyHex}","peer_index":${rp.peerIndex},"epoch":${rp.epoch}}"""
        }
        return """{"type":"joined","revision":${roster.revision},"pubkey":"${peer.pubkeyHex}",""" +
            """"peer_index":${peer.peerIndex},"epoch":${peer.epoch},"peers":[$peersJson]}"""
    }

    /**
     * Send failures are swallowed because these error replies are often sent just before
     * returning, when the client may already have disconnected.
     */
    private suspend fun sendJson(json: String) {
        try {
            ws.send(Frame.Text(json))
        } catch (_: Exception) {
            // client may already be gone
        }
    }

    private class AuthMsg(val event: Event, val parentChannelId: String?, val protocolVersion: Int)

    public companion object {
        /** Max inbound text frame - an auth/control message is tiny. */
        public const val MAX_TEXT_FRAME_BYTES: Int = 8 * 1024

        /** How long a connection has to send `{"type":"auth",...}`. */
        public const val AUTH_TIMEOUT_MILLIS: Long = 5_000

        /** Interval between WebSocket pings. */
        public const val HEARTBEAT_INTERVAL_MILLIS: Long = 30_000

        /** Disconnect after this many unanswered pings (~90 s). */
        public const val MAX_MISSED_PONGS: Int = 3

        /** Empty payload for outgoing WebSocket pings. */
        private val EMPTY_PING = ByteArray(0)
    }
}
