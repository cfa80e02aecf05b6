package tools.relay.newlay.store

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.delay
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Kinds
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.compareBytes
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.StoreEnv
import tools.relay.newlay.store.lmdb.StoreException
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * The single writer of a [Store]. Jobs queue on a bounded channel ([submit] suspends when it is
 * full) and run one at a time on a dedicated thread. Consecutive [WriteJob.StoreEvent]s are
 * coalesced, up to [maxBatch] and waiting at most [maxBatchWaitMillis] for more, into one write
 * transaction; a [WriteJob.Custom] runs in its own. After a batch commits, its newly stored events
 * are published on the [bus] and only then are the replies completed, so an ack means durable.
 *
 * Per event: ephemeral kinds and events already past their NIP-40 `expiration` are not stored,
 * a stored id is a duplicate, a tombstone of the author's deletion refuses it, and for a
 * replaceable or addressable kind only the newest version (ties: lowest id) is kept. A kind-5
 * deletion removes the author's own `e`/`a` targets and leaves tombstones, except for kinds
 * [deletionProtected] accepts.
 */
internal class Writer(
    private val env: StoreEnv,
    private val dbs: Databases,
    private val maintainers: List<IndexMaintainer>,
    private val bus: NotificationBus,
    initialSeq: Long,
    private val maxBatch: Int,
    private val maxBatchWaitMillis: Long,
    channelCapacity: Int,
    private val clock: () -> Long,
    private val searchConfig: SearchConfig,
    private val deletionProtected: (Int) -> Boolean,
) {
    private val jobs = Channel<WriteJob>(channelCapacity)
    private val executor = newWriterExecutor("newlay-store-writer")
    private val seq = atomic(initialSeq)
    private val batchesCommitted = atomic(0L)
    private val batchesFailed = atomic(0L)
    private val eventsStored = atomic(0L)
    private val txnNanos = atomic(0L)
    private val loop = CoroutineScope(executor.dispatcher).async { run() }

    /** Events stored over the store's lifetime; the sequence of the newest one. */
    val commitSeq: Long get() = seq.value

    /** Queue [job]; a closed writer answers it with [WriteResult.Failed] at once. */
    suspend fun submit(job: WriteJob) {
        try {
            jobs.send(job)
        } catch (e: ClosedSendChannelException) {
            job.reply.complete(WriteResult.Failed(StoreException.General("store is closed", e)))
        }
    }

    fun stats(): WriterStats = WriterStats(batchesCommitted.value, batchesFailed.value, eventsStored.value, txnNanos.value)

    /** Stop taking jobs, let the queued ones finish for up to [timeoutMillis], then fail the rest. */
    fun shutdownBlocking(timeoutMillis: Long) {
        jobs.close()
        try {
            awaitBlocking(loop, timeoutMillis)
        } catch (e: Exception) {
            loop.cancel()
        } finally {
            executor.close()
        }
        while (true) {
            val job = jobs.tryReceive().getOrNull() ?: break
            job.reply.complete(WriteResult.Failed(StoreException.General("store is closed")))
        }
    }

    private suspend fun run() {
        for (first in jobs) {
            val batch = arrayListOf(first)
            val until = System.nanoTime() + maxBatchWaitMillis * 1_000_000
            // Gather more events until the batch is full, a custom job arrives or the wait is over.
            try {
                while (batch.size < maxBatch && batch.last() is WriteJob.StoreEvent) {
                    val next = jobs.tryReceive().getOrNull()
                    if (next != null) {
                        batch.add(next)
                    } else {
                        if (System.nanoTime() >= until) break
                        delay(1)
                    }
                }
            } catch (e: CancellationException) {
                for (job in batch) job.reply.complete(WriteResult.Failed(StoreException.General("store is closed")))
                throw e
            }
            val events = batch.filterIsInstance<WriteJob.StoreEvent>()
            if (events.isNotEmpty()) commitEvents(events)
            (batch.last() as? WriteJob.Custom)?.let { runCustom(it) }
        }
    }

    private fun runCustom(job: WriteJob.Custom) {
        val result = timed { env.write { txn -> job.block(txn) } }
        if (result == null) batchesCommitted.incrementAndGet()
        job.reply.complete(result ?: WriteResult.Applied)
    }

    private fun commitEvents(batch: List<WriteJob.StoreEvent>) {
        val now = clock()
        val results = ArrayList<WriteResult>(batch.size)
        val committed = ArrayList<CommittedEvent>()
        val failed = timed {
            env.write { txn ->
                var next = seq.value
                for (job in batch) {
                    val r = ingest(txn, job.event, now)
                    results.add(r)
                    if (r == WriteResult.Stored) committed.add(CommittedEvent(job.event, ++next))
                }
                if (committed.isNotEmpty()) {
                    txn.put(dbs.meta, META_COMMIT_SEQ_KEY.encodeToByteArray(), ByteArray(8).also { putU64(it, 0, next.toULong()) })
                }
            }
        }
        if (failed != null) {
            for (job in batch) job.reply.complete(failed)
            return
        }
        batchesCommitted.incrementAndGet()
        if (committed.isNotEmpty()) {
            seq.value = committed.last().commitSeq
            eventsStored.addAndGet(committed.size.toLong())
            bus.publish(CommittedBatch(committed))
        }
        for ((i, job) in batch.withIndex()) job.reply.complete(results[i])
    }

    /** Runs [block], adding its time to the stats; a throw counts as a failed batch and is returned. */
    private inline fun timed(block: () -> Unit): WriteResult.Failed? {
        val start = System.nanoTime()
        try {
            block()
            return null
        } catch (e: Exception) {
            batchesFailed.incrementAndGet()
            Log.warn("store", "write transaction failed", e)
            return WriteResult.Failed(e as? StoreException ?: StoreException.General(e.message ?: e.toString(), e))
        } finally {
            txnNanos.addAndGet(System.nanoTime() - start)
        }
    }

    private fun ingest(txn: WriteTxn, event: Event, now: Long): WriteResult {
        if (Kinds.isEphemeral(event.kind)) return WriteResult.Ephemeral
        event.expiration?.let { if (it <= now) return WriteResult.Expired }
        if (txn.get(dbs.events, event.id.bytes) != null) return WriteResult.Duplicate
        val record = try {
            EventRecord.encode(event, searchConfig.indexes(event.kind))
        } catch (e: IllegalArgumentException) {
            return WriteResult.Failed(StoreException.General(e.message ?: "event cannot be stored", e))
        }
        val honoursDeletion = !deletionProtected(event.kind)
        if (honoursDeletion && txn.get(dbs.delIds, delIdsKey(event.pubkey, event.id)) != null) return WriteResult.Deleted
        if (Kinds.isReplaceable(event.kind) || Kinds.isAddressable(event.kind)) {
            val d = if (Kinds.isAddressable(event.kind)) event.dTag else ""
            val deletedAt = txn.get(dbs.delAddr, delAddrKey(event.pubkey, event.kind, d))
            if (honoursDeletion && deletedAt != null && event.createdAt <= getU64(deletedAt, 0)) return WriteResult.Deleted
            val older = versions(txn, event.pubkey, event.kind, d)
            // Newest first: only the first stored version can be newer than the incoming one.
            older.firstOrNull()?.let {
                val ca = Posting.createdAt(it)
                if (ca > event.createdAt || (ca == event.createdAt && compareBytes(Posting.id(it).bytes, event.id.bytes) < 0)) {
                    return WriteResult.Superseded
                }
            }
            for (posting in older) removeStoredEventFully(txn, dbs, maintainers, Posting.id(posting))
        }
        txn.put(dbs.events, event.id.bytes, record)
        for (m in maintainers) m.onStore(txn, event, record)
        if (event.kind == KIND_DELETION) applyDeletion(txn, event)
        return WriteResult.Stored
    }

    /** NIP-09: remove the author's own targets and record tombstones so they are not stored again. */
    private fun applyDeletion(txn: WriteTxn, del: Event) {
        val stamp = ByteArray(40).also { del.id.bytes.copyInto(it); putU64(it, 32, del.createdAt.toULong()) }
        for (tag in del.tags) {
            if (tag.size < 2) continue
            if (tag[0] == "e") {
                val id = EventId.parse(tag[1]) ?: continue
                val rec = txn.get(dbs.events, id.bytes)
                if (rec != null) {
                    val kind = EventRecord.kind(rec)
                    // Another author's event, a deletion, or a protected kind stays.
                    if (EventRecord.pubkey(rec) != del.pubkey || kind == KIND_DELETION || deletionProtected(kind)) continue
                    removeStoredEventFully(txn, dbs, maintainers, id)
                }
                txn.put(dbs.delIds, delIdsKey(del.pubkey, id), stamp)
            } else if (tag[0] == "a") {
                val parts = tag[1].split(":", limit = 3)
                val kind = parts[0].toIntOrNull() ?: continue
                if (parts.size < 3 || parts[1] != del.pubkey.hex || deletionProtected(kind)) continue
                if (!Kinds.isReplaceable(kind) && !Kinds.isAddressable(kind)) continue
                val d = if (Kinds.isAddressable(kind)) parts[2] else ""
                for (posting in versions(txn, del.pubkey, kind, d)) {
                    if (Posting.createdAt(posting) <= del.createdAt) removeStoredEventFully(txn, dbs, maintainers, Posting.id(posting))
                }
                val key = delAddrKey(del.pubkey, kind, d)
                val prior = txn.get(dbs.delAddr, key)?.let { getU64(it, 0) } ?: Long.MIN_VALUE
                if (del.createdAt > prior) txn.put(dbs.delAddr, key, ByteArray(8).also { putU64(it, 0, del.createdAt.toULong()) })
            }
        }
    }

    /** The stored versions at the address of a replaceable or addressable event, as postings, newest first. */
    private fun versions(txn: ReadTxn, pubkey: PubKey, kind: Int, d: String): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        if (Kinds.isAddressable(kind)) {
            txn.forEachDup(dbs.idxParam, IndexKeys.param(pubkey, kind, d)) { out.add(it); true }
        } else {
            txn.forEachDup(dbs.idxAuthorKind, IndexKeys.authorKind(pubkey, kind)) { out.add(it); true }
        }
        return out
    }

    private companion object {
        const val KIND_DELETION = 5
    }
}

/**
 * Delete an event and *all* its secondary-index entries. Reparses the stored blob to recompute each
 * maintainer's keys, so a deletion is index-clean for every registered maintainer. A blob that no
 * longer re-parses is a data-corruption signal (throws). No-op if the event isn't stored.
 * Idempotent — a second delete is a no-op (the blob is gone).
 */
internal fun removeStoredEventFully(
    txn: tools.relay.newlay.store.lmdb.WriteTxn,
    dbs: Databases,
    maintainers: List<IndexMaintainer>,
    id: EventId,
): Boolean {
    val blob = txn.get(dbs.events, id.bytes) ?: return false
    // Failing here rather than skipping matters because without the parsed event no maintainer can
    // recompute its keys, and its index entries would be left pointing at a deleted event.
    val event = (EventCodec.parseStored(EventRecord.json(blob)) as? ParseResult.Ok)?.event
        ?: throw StoreException.General("stored event ${id.hex} failed to re-parse during removal")
    // Index entries are removed before the blob, while the event is still stored.
    for (maintainer in maintainers) maintainer.onRemove(txn, event, blob)
    txn.delete(dbs.events, id.bytes)
    return true
}
