package tools.relay.newlay.cordn.runtime

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import tools.relay.newlay.core.sha256
import tools.relay.newlay.core.toHex

/**
 * Receiver side of the oversized-transfer frames: reassembles a request line that was split
 * across several reserved frames whose `params.cvm` carries the protocol fields:
 *
 * 1. `start` — carries `digest` (`sha256:<hex>` of the reassembled request line), `totalBytes`
 *    (its UTF-8 length), `totalChunks` (chunk frames to follow);
 * 2. `chunk` — carries `data` (the next slice of the request line);
 * 3. `end`   — completes the transfer; the receiver reassembles and verifies it.
 *
 * An `abort` frame drops the transfer.
 *
 * Every frame carries a `progressToken` naming the transfer (per client) and a positive
 * `progress` number; chunk progress numbers follow the one the start frame carried.
 *
 * This type performs no I/O — it is only the frame state machine. Rejections:
 * - a second `start` for the same `(client, progressToken)`;
 * - byte-length or `sha256` digest mismatch on reassembly; any gap → reject;
 * - per-transfer totalBytes / totalChunks limits → reject;
 * - concurrent-transfer limits (per client and global) → reject;
 * - transfers started at least [transferTimeoutMs] ago (an `end` never came) are dropped
 *   silently by the stale sweep in [onFrame].
 */
class OversizedReceiver(
    /** Per-transfer totalBytes hard limit (buffered in memory while in flight). */
    private val maxTransferBytes: Int = 8 * 1024 * 1024,
    /** Per-transfer declared-chunk cap (bounds the receiver's chunk buffer). */
    private val maxTransferChunks: Int = 256,
    /** Global concurrent reassemblies. */
    private val maxConcurrentTransfers: Int = 64,
    /** Per-client concurrent reassemblies. */
    private val maxConcurrentPerClient: Int = 4,
    /** Reassemblies not completed within this window are evicted. */
    private val transferTimeoutMs: Long = 5 * 60 * 1000L,
    /** Millisecond clock — injectable for the transfer-timeout policy. */
    private val nowMillis: () -> Long,
) {

    sealed class Outcome {
        /** Not an oversized-transfer frame — continue the ordinary frame loop. */
        object NotAFrame : Outcome()
        /** Reservation recorded; carries the frame's `progressToken`. */
        class Started(val progressToken: JsonPrimitive) : Outcome()
        /** A chunk accumulated (or a well-formed duplicate absorbed); frame consumed. */
        object Buffered : Outcome()
        /** End verified: `requestJson` is the reassembled request line. */
        class Completed(val requestJson: String) : Outcome()
        /** Malformed-frame / digest-mismatch / limit breach, with the transfer id in [reason].
         *  On a chunk or end breach the transfer is forgotten; on `start` a pre-existing
         *  same-id transfer is left in place. */
        class Failed(val reason: String) : Outcome()
    }

    /** One in-flight reassembly: digest + declared sizes + chunks accumulated so far. */
    private class Transfer(
        val clientHex: String,
        val digest: String,
        val totalBytes: Long,
        val totalChunks: Int,
        val startProgress: Long,
        val startedAt: Long,
        var highestProgress: Long,
        val chunks: HashMap<Long, String> = HashMap(),
    ) {
        /** UTF-16 length of the chunks buffered so far; never above their UTF-8 length. */
        var bufferedChars: Long = 0
    }

    /** `client-hex:progressToken` — transfer id. */
    private val transfers = LinkedHashMap<String, Transfer>()

    /** In-flight reassemblies, for diagnostics and tests. */
    val activeCount: Int get() = transfers.size

    /** Handles one incoming frame; also sweeps stale transfers first. */
    fun onFrame(clientHex: String, params: JsonObject): Outcome {
        val cvm = params["cvm"] as? JsonObject ?: return Outcome.NotAFrame
        if ((cvm["type"] as? JsonPrimitive)?.content != "oversized-transfer")
            return Outcome.NotAFrame
        val frameType = (cvm["frameType"] as? JsonPrimitive)?.content
            ?: return Outcome.Failed("frame without frameType")
        // Required token: together with the client it names the transfer.
        val token = params["progressToken"] as? JsonPrimitive
            ?: return Outcome.Failed("frame without progressToken")
        // A JSON null token is rejected even though it is a JsonPrimitive, so its "null" content
        // never becomes an id; an empty string is rejected too.
        val progressToken = token.takeIf { it !is JsonNull }?.content
            ?.takeIf { it.isNotEmpty() }
            ?: return Outcome.Failed("frame without progressToken")
        // Each frame names its progress. Must be a positive integer: start records it as the
        // offset origin; longOrNull rejects floats (a "2.5" never truncates into an id); the
        // ≤0 guard rejects an explicit 0 or negative value.
        val progress = (params["progress"] as? JsonPrimitive)?.longOrNull
            ?: return Outcome.Failed("frame without a positive progress (token $progressToken)")
        if (progress <= 0) return Outcome.Failed(
            "frame without a positive progress (token $progressToken)")
        // The clock is read once per frame, so the sweep and a new transfer's startedAt use the
        // same instant.
        val now = nowMillis()
        // The sweep runs before dispatch, so a timed-out transfer is gone before this frame is
        // matched against it and no longer counts toward the concurrency limits below.
        evictStale(now)
        // Ids are scoped by client, so two clients using the same token never collide.
        val id = "$clientHex:$progressToken"
        return when (frameType) {
            "start" -> start(id, clientHex, progress, cvm, now, token)
            "chunk" -> chunk(id, progress, cvm)
            "end" -> end(id, progress)
            "abort" -> {
                // Aborting an unknown id is a no-op; the outcome is Failed either way.
                transfers.remove(id)
                Outcome.Failed(
                    "client abort: " + ((cvm["reason"] as? JsonPrimitive)?.content ?: "no reason"))
            }
            // Other frame types are consumed without effect.
            else -> Outcome.Buffered
        }
    }

    private fun start(
        id: String,
        clientHex: String,
        progress: Long,
        cvm: JsonObject,
        now: Long,
        progressToken: JsonPrimitive,
    ): Outcome {
        // The duplicate check comes first, so a repeated start fails without touching the existing
        // transfer.
        if (id in transfers) return Outcome.Failed("duplicate start frame ($id)")
        val digest = (cvm["digest"] as? JsonPrimitive)?.content
            ?: return Outcome.Failed("start without digest ($id)")
        if (!digest.startsWith(DIGEST_PREFIX))
            return Outcome.Failed("unsupported digest format ($id)")
        val totalBytes = (cvm["totalBytes"] as? JsonPrimitive)?.longOrNull
            ?: return Outcome.Failed("start without totalBytes ($id)")
        val totalChunks = (cvm["totalChunks"] as? JsonPrimitive)?.longOrNull
            ?: return Outcome.Failed("start without totalChunks ($id)")
        // Both limits are checked against Long values before narrowing; totalChunks fits in Int
        // only after this bound, e.g. 256.
        if (totalBytes < 0 || totalBytes > maxTransferBytes)
            return Outcome.Failed("totalBytes $totalBytes exceeds the $maxTransferBytes-byte limit ($id)")
        if (totalChunks < 0 || totalChunks > maxTransferChunks)
            return Outcome.Failed("totalChunks $totalChunks exceeds the $maxTransferChunks limit ($id)")
        // The per-client count scans every transfer, at most maxConcurrentTransfers entries.
        if (transfers.size >= maxConcurrentTransfers)
            return Outcome.Failed("too many transfers in flight ($maxConcurrentTransfers) ($id)")
        if (transfers.values.count { it.clientHex == clientHex } >= maxConcurrentPerClient)
            return Outcome.Failed("too many transfers in flight for this client ($maxConcurrentPerClient) ($id)")
        // highestProgress starts at the start progress, so an end with no chunks must still come
        // after start.
        transfers[id] = Transfer(
            clientHex, digest, totalBytes, totalChunks.toInt(), progress, now, progress,
        )
        return Outcome.Started(progressToken)
    }

    private fun chunk(id: String, progress: Long, cvm: JsonObject): Outcome {
        val transfer = transfers[id]
            ?: return Outcome.Failed("chunk without an active transfer ($id)")
        // Only JSON strings count as data; a number or boolean is a breach, not coerced text.
        val data = (cvm["data"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return fail(id, "chunk without data")
        // Progress must advance past start and stay within the declared range —
        // start+1..start+1+totalChunks — so a far-future chunk cannot hold memory until the
        // transfer timeout.
        if (progress <= transfer.startProgress)
            return fail(id, "chunk progress $progress not after start")
        // With start 10 and 3 chunks, accepted progress is 11..14, one slot wider than needed so
        // numbering from origin+2 still fits.
        if (progress > transfer.startProgress + 1 + transfer.totalChunks)
            return fail(id, "chunk progress $progress beyond the declared range")
        // The map keys on progress, so chunk count cannot exceed the range size even under
        // repeats.
        transfer.chunks[progress]?.let { existing ->
            // An identical duplicate is absorbed; a conflicting one is a framing breach.
            if (existing != data) return fail(id, "conflicting duplicate chunk at $progress")
            return Outcome.Buffered
        }
        // A UTF-8 line is never shorter in bytes than in chars, so buffered chars past
        // totalBytes already mean a length mismatch at end.
        if (transfer.bufferedChars + data.length > transfer.totalBytes)
            return fail(id, "chunks exceed declared totalBytes ${transfer.totalBytes}")
        transfer.chunks[progress] = data
        transfer.bufferedChars += data.length
        if (progress > transfer.highestProgress) transfer.highestProgress = progress
        return Outcome.Buffered
    }

    private fun end(id: String, progress: Long): Outcome {
        val transfer = transfers[id]
            ?: return Outcome.Failed("end without an active transfer ($id)")
        // The end must come after every buffered chunk, e.g. chunks 11..13 need end progress 14 or
        // more.
        if (progress <= transfer.highestProgress)
            return fail(id, "end progress $progress not after the last chunk")
        val count = transfer.totalChunks
        // An exact count is required; together with the range check, a stray extra slot makes this
        // fail.
        if (transfer.chunks.size != count)
            return fail(id, "expected $count chunks, got ${transfer.chunks.size}")
        // Chunk numbering may start at origin+1 or origin+2: take the first base that gives a
        // gap-free sequence. A wrong base fails the digest check below, which is itself a
        // reject, so the probe can never admit a corrupted transfer.
        val offset = listOf(transfer.startProgress + 1, transfer.startProgress + 2)
            .firstOrNull { base -> (0 until count).all { (it + base) in transfer.chunks } }
            ?: return fail(id, "chunk gaps at end")
        // getValue cannot throw here: the probe above proved every key from offset to
        // offset+count-1 is present.
        val line = buildString { for (i in 0 until count) append(transfer.chunks.getValue(i + offset)) }
        // The length check is in UTF-8 bytes, not chars, matching how totalBytes is declared.
        val lineBytes = line.encodeToByteArray()
        if (lineBytes.size.toLong() != transfer.totalBytes)
            return fail(id, "byte length ${lineBytes.size} != declared ${transfer.totalBytes}")
        // The hex case must match the sender's digest exactly; the comparison is a plain string
        // equality.
        if ("$DIGEST_PREFIX${sha256(lineBytes).toHex()}" != transfer.digest)
            return fail(id, "sha256 digest mismatch")
        // Only a verified transfer is removed here; every failure path goes through fail.
        transfers.remove(id)
        return Outcome.Completed(line)
    }

    /** A breach mid-transfer forgets the reservation (a corrupt transfer must not keep
     *  counting against the per-client limit or linger until timeout). */
    private fun fail(id: String, reason: String): Outcome {
        // Removing an absent id is harmless, so fail is safe to call after any lookup.
        transfers.remove(id)
        return Outcome.Failed("$reason ($id)")
    }

    /** Drop reassemblies started at least [transferTimeoutMs] ago — an `end` never came. */
    private fun evictStale(now: Long) {
        if (transfers.isEmpty()) return
        val it = transfers.entries.iterator()
        while (it.hasNext()) {
            // The boundary is inclusive: with a 300000 ms timeout, a transfer is dropped at
            // exactly 300000 ms of age.
            if (now - it.next().value.startedAt >= transferTimeoutMs) it.remove()
        }
    }

    private companion object {
        const val DIGEST_PREFIX = "sha256:"
    }
}
