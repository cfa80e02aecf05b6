package tools.relay.newlay.cordn.runtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import tools.relay.newlay.cordn.service.CoordinatorService
import tools.relay.newlay.cordn.service.ToolErrorException
import tools.relay.newlay.cordn.storage.CordnStorage
import tools.relay.newlay.cordn.storage.FetchGroupMessagesInput
import tools.relay.newlay.cordn.storage.GroupMessageRecord

internal class StreamManager(
    private val storage: CordnStorage,
    private val service: CoordinatorService,
    private val scope: CoroutineScope,
    private val idleTimeoutMs: Long = 60_000,
    private val probeTimeoutMs: Long = 60_000,
    private val liveBufferCapacity: Int = 512,
    private val log: (String) -> Unit = {},
) {

    /**
     * State of one open stream.
     * While [pending] is non-null the stream is still catching up from
     * storage and new posts only mark their group as pending.
     * Once it is null, new posts go to the [live] channel.
     */
    internal class Session(
        val writer: Cep41Writer,
        val groups: List<FetchGroupMessagesInput>,
        val lastWritten: MutableMap<String, Long>,
        val live: Channel<GroupMessageRecord>,
    ) {
        val groupIds: Set<String> = groups.mapTo(HashSet()) { it.groupId }
        /**
         * Groups with posts not yet replayed from storage.
         * Starts with every subscribed group; set to null once catch-up is done.
         */
        var pending: MutableSet<String>? = groups.mapTo(HashSet()) { it.groupId }
        /**
         * Completed at the end of cleanup; stopAll waits on it.
         */
        val finished = CompletableDeferred<Unit>()
    }

    private val lock = Mutex()
    private val sessions = HashMap<String, Session>()

    val activeCount: Int get() = sessions.size

    internal suspend fun liveCount(): Int = lock.withLock {
        sessions.values.count { it.pending == null }
    }

    suspend fun openAndAwait(
        clientPubkeyHex: String,
        groups: List<FetchGroupMessagesInput>,
        progressToken: JsonPrimitive,
        transport: StreamTransport,
    ): JsonObject {
        val key = sessionKey(clientPubkeyHex, progressToken.content)
        val live = Channel<GroupMessageRecord>(liveBufferCapacity)
        var endReason = "drained"
        val writer = Cep41Writer(
            progressToken,
            scope,
            idleTimeoutMs,
            probeTimeoutMs,
            transport,
            { reason -> endReason = reason; live.close() },
        )
        // A group without afterCursor starts at 0, so catch-up replays it from the beginning.
        val lastWritten = groups.associate { it.groupId to (it.afterCursor ?: 0L) }.toMutableMap()
        val session = Session(writer, groups, lastWritten, live)
        // Registering under the lock means a concurrent open with the same client and token
        // replaces this entry, and that open's cleanup leaves this session in place.
        val previous = lock.withLock { sessions.put(key, session) }
        // The old stream is aborted and its terminal frame awaited before this writer starts, so
        // the two streams' frames never interleave on the same token.
        previous?.let {
            it.writer.abort("Replaced by a new stream with the same progress token")
            it.writer.awaitTerminalFrame()
        }
        log("cordn stream open: $key (${groups.size} group(s), $activeCount active)")
        var cancelled = false
        var reason: String? = null
        try {
            writer.start()
            catchUp(session)
            // Catch-up is done; posts that arrive from now on are delivered
            // from the live channel until the writer closes it.
            for (queued in live) writeRecord(session, queued)
        } catch (overflow: StreamWriteException) {
            reason = overflow.reason
        } catch (e: CancellationException) {
            cancelled = true
            throw e
        } catch (e: Exception) {
            val message = e.message ?: "Stream aborted"
            reason = message
            writer.abort(message)
        } finally {
            // NonCancellable lets cleanup and the terminal frame complete even when the caller was
            // cancelled.
            withContext(NonCancellable) {
                // The identity check keeps a replacing session with the same key registered.
                lock.withLock { if (sessions[key] === session) sessions.remove(key) }
                live.close()
                // A cancelled stream is disposed and a still-active one is closed normally.
                // Otherwise the writer has already ended.
                when {
                    cancelled -> writer.dispose("cancelled")
                    writer.isActive -> writer.close()
                }
                writer.awaitTerminalFrame()
                session.finished.complete(Unit)
                log("cordn stream end: $key ($endReason, $activeCount active)")
            }
        }
        // Error reasons reach the caller only after cleanup has finished.
        reason?.let { throw ToolErrorException(it) }
        return buildJsonObject {
            put("subscribed", true)
            putJsonArray("groups") { groups.forEach { add(JsonPrimitive(it.groupId)) } }
        }
    }

    /**
     * Serves catch-up from storage for groups with pending (unwritten) posts.
     *
     * Repeats until no group is pending, then switches the session to live
     * mode by setting its pending set to null.
     */
    private suspend fun catchUp(session: Session) {
        while (session.writer.isActive) {
            // The snapshot is taken and cleared under the lock. Posts arriving during replay
            // re-add their group, so the loop runs again. Pending becomes null only under the lock
            // with the set empty, so no post falls between catch-up and live mode.
            val toCatch = lock.withLock {
                val grps = session.pending ?: return // already live
                if (grps.isEmpty()) {
                    session.pending = null
                    return
                }
                val snapshot = HashSet(grps)
                grps.clear()
                snapshot
            }
            for (input in session.groups) {
                if (input.groupId in toCatch) {
                    replayGroup(session, input.groupId)
                }
            }
        }
    }

    private suspend fun replayGroup(session: Session, groupId: String) {
        val pageSize = service.maxPageSize
        var cursor = session.lastWritten[groupId] ?: return
        while (session.writer.isActive) {
            val batch = storage.fetchGroupMessages(
                FetchGroupMessagesInput(groupId, cursor, pageSize)
            )
            for (record in batch) writeRecord(session, record)
            // A short page means storage is exhausted. With a page size of 100, a batch of 100
            // fetches again after its last cursor; a batch of 40 stops.
            if (batch.size < pageSize) break
            cursor = batch.last().cursor
        }
    }

    private suspend fun writeRecord(session: Session, record: GroupMessageRecord) {
        val lastWritten = session.lastWritten[record.groupId] ?: return
        // Cursors at or below the last written one are skipped. A record seen both in replay and
        // in the live channel is written once.
        if (record.cursor <= lastWritten) return
        if (!session.writer.isActive) return
        // Only a successful write advances the group's cursor, so a failed write does not mark the
        // record as delivered.
        if (session.writer.write("${wireData(record)}\n")) session.lastWritten[record.groupId] = record.cursor
    }

    private fun wireData(record: GroupMessageRecord): String =
        Json.encodeToString(JsonObject.serializer(), service.wireGroupMessage(record))

    /**
     * Called for every posted message.
     *
     * If a session is still catching up, the message's group is only marked
     * pending so catch-up replays it from storage. Otherwise the message goes
     * to the live channel. If the channel buffer is full, the stream is
     * aborted with "Stream backlog overflow".
     */
    suspend fun onMessagePosted(record: GroupMessageRecord) {
        val overflowed = lock.withLock {
            sessions.values.filter { session ->
                // Only deliver if this group is one the client subscribed to
                if (record.groupId !in session.groupIds) return@filter false
                val pending = session.pending
                if (pending != null) {
                    pending.add(record.groupId)
                    false
                } else {
                    // trySend never suspends while the lock is held. It fails when the buffer of
                    // liveBufferCapacity records is full or the channel is already closed, and
                    // either case queues an abort.
                    session.live.trySend(record).isFailure
                }
            }
        }
        // Abort outside the lock.
        for (session in overflowed) session.writer.abort("Stream backlog overflow")
    }

    private fun sessionKey(clientPubkeyHex: String, token: String): String = "$clientPubkeyHex:$token"

    suspend fun routeInbound(clientPubkeyHex: String, params: JsonObject) {
        val token = params["progressToken"] as? JsonPrimitive ?: return
        val tokenContent = token.content ?: return
        val cvm = params["cvm"] as? JsonObject ?: return
        val session = lock.withLock { sessions[sessionKey(clientPubkeyHex, tokenContent)] } ?: return
        val nonce = (cvm["nonce"] as? JsonPrimitive)?.content
        val frameType = (cvm["frameType"] as? JsonPrimitive)?.content ?: return
        // Unknown frame types are ignored. The pong is sent on the scope so routeInbound does not
        // wait for the write.
        when (frameType) {
            "ping" -> if (nonce != null) scope.launch { session.writer.pong(nonce) }
            "pong" -> if (nonce != null) session.writer.ackProbe(nonce)
            "abort" -> {
                val reason = (cvm["reason"] as? JsonPrimitive)?.content
                session.writer.abort(reason, "client abort")
            }
        }
    }

    suspend fun stopAll() {
        val all = lock.withLock { sessions.values.toList() }
        for (session in all) {
            session.writer.abort("Coordinator stopping")
        }
        // Waits at most STOP_WAIT_MS in total. Sessions still unfinished then are not awaited
        // further.
        withTimeoutOrNull(STOP_WAIT_MS) {
            all.forEach { it.finished.await() }
        }
    }

    private companion object {
        const val STOP_WAIT_MS = 5_000L
    }
}
