/*
 * Publishes a stream as a series of JSON frames (start, chunk, ping, pong, close, abort) through a
 * StreamTransport. Each frame carries the progress token and a progress number that rises by one
 * per frame. writeLock keeps start, write and close in order across their publish calls, while
 * state guards the counters, the timers and isActive only while a frame is built. After idle time
 * a ping with a nonce is sent, and if ackProbe does not echo that nonce within probeTimeoutMs the
 * stream aborts. Once inactive, onTerminated has been called a single time and write returns
 * false.
 */
package tools.relay.newlay.cordn.runtime

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * CEP-41 stream writer.
 */
class Cep41Writer(
    val progressToken: JsonPrimitive,
    private val scope: CoroutineScope,
    private val idleTimeoutMs: Long,
    private val probeTimeoutMs: Long,
    private val transport: StreamTransport,
    private val onTerminated: (reason: String) -> Unit,
) {
    private companion object {
        // Worst-case numeric value (15 digits) used to size a chunk frame's overhead.
        const val WORST_CASE_NUMBER = 999_999_999_999_999L
    }

    /**
     * Lock order is writeLock, then state; code holding only state never takes writeLock.
     */
    private val writeLock = Mutex()
    private val state = Mutex()

    /**
     * Shared by every frame type and raised under state, so the first frame built gets 1 and each
     * later frame gets the next number.
     */
    private var progress = 0L
    private var controlNonce = 0L
    /**
     * Raised only after a chunk is published, so close reports chunkIndex - 1 as the last index.
     */
    private var chunkIndex = 0L
    private var started = false
    private var idleTimer: Job? = null
    private var probeTimer: Job? = null
    /**
     * At most one ping is outstanding; null means none.
     */
    private var pendingProbeNonce: String? = null
    /**
     * The job publishing the abort frame, which awaitTerminalFrame joins.
     */
    private var terminalFrame: Job? = null

    // Negative until measured.
    private var chunkOverhead: Int = -1

    /**
     * Volatile so reads outside the locks see the latest value.
     */
    @Volatile
    var isActive: Boolean = true
        private set

    private fun nextProgress(): Long = ++progress

    /**
     * For a token "abc" this gives "abc:1", then "abc:2".
     */
    private fun nextNonce(): String = "${progressToken.content}:${++controlNonce}"

    private fun frame(progress: Long, build: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
        put("progressToken", progressToken)
        put("progress", progress)
        put("cvm", buildJsonObject {
            put("type", "open-stream")
            build()
        })
    }

    private fun chunkFrame(progress: Long, index: Long, data: String): JsonObject =
        frame(progress) {
            put("frameType", "chunk")
            put("chunkIndex", index)
            put("data", data)
        }

    /**
     * Overhead is measured once on a frame with 15-digit progress and index and empty data, so
     * real frames with smaller numbers never cost more. With overhead 200, a whole limit of 1000
     * and a data cost of 900, the total is 1100, so the data is split with a per-piece budget of
     * pieceChunkLimit - 200.
     */
    internal fun pieces(data: String): List<String> {
        // populate overhead
        if (chunkOverhead < 0) chunkOverhead = transport.eventBytes(chunkFrame(WORST_CASE_NUMBER, WORST_CASE_NUMBER, ""))
        if (chunkOverhead + ChunkCost.of(data) <= transport.wholeChunkLimit) return listOf(data)
        return Cep22.splitByCost(data, transport.pieceChunkLimit - chunkOverhead, ChunkCost::of)
    }

    suspend fun start() {
        writeLock.withLock {
            startInternal()
        }
    }

    /** Lazy idempotent start. Called while [writeLock] is held. */
    private suspend fun startInternal() {
        // Read and set only under writeLock, so no state lock is needed here.
        if (started) return
        val startFrame = state.withLock {
            if (!isActive) return@startInternal
            frame(nextProgress()) { put("frameType", "start") }
        }
        // On failure this aborts and throws, leaving started false.
        publishOrAbort(startFrame)
        started = true
        // The idle timer starts only after the start frame has gone out.
        state.withLock { armIdle() }
    }

    suspend fun write(data: String): Boolean {
        return writeLock.withLock {
            startInternal()
            // startInternal returns silently when the stream is already inactive.
            if (!isActive) return@withLock false
            for (piece in pieces(data)) {
                val frameOrNull = state.withLock {
                    // Pieces published before the stream went inactive stay sent, yet write
                    // returns false.
                    if (!isActive) null else chunkFrame(nextProgress(), chunkIndex, piece)
                } ?: return@withLock false
                publishOrAbort(frameOrNull)
                chunkIndex++
            }
            true
        }
    }

    /**
     * Cancellation is rethrown so that a cancelled caller does not turn into an abort frame.
     */
    private suspend fun publishOrAbort(frame: JsonObject) {
        try {
            transport.publish(frame)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val reason = e.message ?: "Failed to publish stream frame"
            state.withLock { abortLocked(reason) }
            throw StreamWriteException(reason)
        }
    }

    suspend fun pong(nonce: String) {
        val location = state.withLock {
            if (!isActive) return
            // An incoming ping counts as activity and restarts the idle wait.
            armIdle()
            val frame = frame(nextProgress()) {
                put("frameType", "pong")
                put("nonce", nonce)
            }
            frame
        }

        try {
            transport.publish(location)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // best-effort
        }
    }

    /**
     * Calling startInternal first means a stream with no writes still sends start before close. If
     * the start publish failed, an abort has already been sent.
     */
    suspend fun close() {
        writeLock.withLock {
            try {
                startInternal()
            } catch (_: StreamWriteException) {
                return@withLock
            }
            val frame = state.withLock {
                if (!isActive) return@close
                // Marked inactive before publishing, so termination is reported even if the close
                // frame fails.
                markInactive("close")
                frame(nextProgress()) {
                    put("frameType", "close")
                    // After three chunks this gives lastChunkIndex 2; with none, the field is left
                    // out.
                    if (chunkIndex > 0) {
                        put("lastChunkIndex", chunkIndex - 1L)
                    }
                }
            }
            try {
                transport.publish(frame)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // best-effort
            }
        }
    }

    /**
     * Returns true only if this call ended the stream.
     */
    suspend fun abort(reason: String?, logReason: String = reason ?: "abort"): Boolean = state.withLock { abortLocked(reason, logReason) }

    private fun abortLocked(reason: String?, logReason: String = reason ?: "abort"): Boolean {
        if (!isActive) return false
        markInactive(logReason)
        val abort = frame(nextProgress()) {
            put("frameType", "abort")
            if (reason != null) put("reason", reason)
        }
        // Launched on the scope so this non-suspending method never publishes while the state lock
        // is held.
        terminalFrame = scope.launch {
            try {
                transport.publish(abort)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // best-effort and fire-and-forget
            }
        }
        return true
    }

    suspend fun awaitTerminalFrame() {
        // Returns at once if no abort frame was started.
        val job = state.withLock { terminalFrame } ?: return
        job.join()
    }

    suspend fun ackProbe(nonce: String) {
        state.withLock {
            if (!isActive) return
            // Acks for a stale or unknown nonce are ignored.
            if (pendingProbeNonce != nonce) return
            pendingProbeNonce = null
            probeTimer?.cancel()
            probeTimer = null
            armIdle()
        }
    }

    suspend fun dispose(reason: String) {
        state.withLock { markInactive(reason) }
    }

    private fun markInactive(reason: String) {
        // Makes the method idempotent, so onTerminated runs at most once.
        if (!isActive) return
        isActive = false
        idleTimer?.cancel()
        idleTimer = null
        probeTimer?.cancel()
        probeTimer = null
        pendingProbeNonce = null
        onTerminated(reason)
    }

    private fun armIdle() {
        // A timeout of zero or less turns keepalive off; re-arming cancels the earlier timer.
        if (idleTimeoutMs <= 0 || !isActive) return
        idleTimer?.cancel()
        idleTimer = scope.launch {
            delay(idleTimeoutMs)
            handleIdleTimeout()
        }
    }

    private suspend fun handleIdleTimeout() {
        val self = currentCoroutineContext()[Job]
        val decision = state.withLock {
            // A replaced timer must not clear the reference to its newer successor.
            if (idleTimer == self) idleTimer = null
            if (!isActive) return
            // If another probe is already pending, let its timer drive abort.
            if (pendingProbeNonce != null) return
            val nonce = nextNonce()
            pendingProbeNonce = nonce
            probeTimer?.cancel()
            probeTimer = scope.launch {
                delay(probeTimeoutMs)
                // The nonce check makes an ack that arrived in time win over this timer.
                state.withLock { if (pendingProbeNonce == nonce) abortLocked("Probe timeout") }
            }
            val frameOut = frame(nextProgress()) {
                put("frameType", "ping")
                put("nonce", nonce)
            }
            nonce to frameOut
        }
        try {
            transport.publish(decision.second)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Aborts only if the failed ping is still the pending one.
            state.withLock { if (pendingProbeNonce == decision.first) abortLocked("Failed to send keepalive ping") }
        }
    }

}
