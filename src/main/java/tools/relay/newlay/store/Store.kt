package tools.relay.newlay.store

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Kinds
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.StoreEnv
import tools.relay.newlay.store.lmdb.StoreException
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * The relay storage engine: a single LMDB environment plus a dedicated batched writer and a
 * notification bus. Reads are synchronous snapshot transactions on the caller's thread;
 * mutations are submitted as [WriteJob]s and serialized through the single write transaction.
 */
class Store private constructor(
    val env: StoreEnv,
    val dbs: Databases,
    val notifications: NotificationBus,
    private val writer: Writer,
    internal val maintainers: List<IndexMaintainer>,
    private val clock: () -> Long,
    private val sweepBatchLimit: Int,
    sweepIntervalMillis: Long,
) : AutoCloseable {
    private val closed = atomic(false)

    /**
     * Sweeping starts as soon as the store is built; an interval of 0 or less disables it.
     */
    private val sweeper: ExpirationSweeper? =
        if (sweepIntervalMillis > 0) ExpirationSweeper(this, sweepIntervalMillis).also { it.start() } else null

    val commitSeq: Long get() = writer.commitSeq

    /** Coalescing ingest: suspends until this batch is committed and returns its result. */
    suspend fun storeEvent(event: Event): WriteResult = enqueueEvent(event).await()

    /**
     * Coalescing ingest, split in two phases: returns after the event is accepted into the writer queue
     * (suspending on backpressure) but before the durable commit. Ack the client only after the
     * returned [Deferred] completes.
     */
    suspend fun enqueueEvent(event: Event): Deferred<WriteResult> {
        // Ephemeral events are never stored: answer directly without a writer round-trip.
        if (Kinds.isEphemeral(event.kind)) return CompletableDeferred(WriteResult.Ephemeral)
        val job = WriteJob.StoreEvent(event)
        writer.submit(job)
        return job.reply
    }

    /** Submit any write job. Suspends on full-buffer backpressure. */
    suspend fun submit(job: WriteJob) = writer.submit(job)

    /** Run a mutation in its own write transaction. The block must not escape [WriteTxn]. */
    suspend fun execute(block: (WriteTxn) -> Unit): WriteResult {
        val job = WriteJob.Custom(block)
        writer.submit(job)
        return job.reply.await()
    }

    /** Run a read in a snapshot transaction on the caller's thread. */
    fun <T> read(block: (ReadTxn) -> T): T = env.read(block)

    fun stats(): WriterStats = writer.stats()

    /** Delete every stored event past its `expiration` as of [nowSeconds], up to
     *  [sweepBatchLimit] per write transaction. */
    suspend fun sweepExpired(nowSeconds: Long = clock()): Int {
        var total = 0
        while (true) {
            var swept = 0
            // swept is assigned inside the block, which runs on the writer; it is read only after
            // execute returns the reply.
            val result = execute { t ->
                swept = sweepExpiredBatch(t, dbs, maintainers, nowSeconds, sweepBatchLimit)
            }
            // Stop on any non-applied result so a failing transaction cannot spin this loop;
            // batches already committed stay in total.
            if (result !is WriteResult.Applied) break
            total += swept
            // A short batch means nothing more was due as of nowSeconds; a full batch may leave
            // more, so loop into another transaction. Each pass is its own write transaction, so
            // one sweep never holds the writer for more than sweepBatchLimit deletions.
            if (swept < sweepBatchLimit) break
        }
        return total
    }

    /** Fully delete one stored event for operator moderation. Returns false if the id is not stored. */
    suspend fun removeEventForModeration(id: EventId): Boolean {
        var removed = false
        // removed stays false if the transaction is not applied, so a failed write reports the
        // event as not removed.
        val result = execute { t -> removed = removeStoredEventFully(t, dbs, maintainers, id) }
        return if (result is WriteResult.Applied) removed else false
    }

    /** Fully delete a batch of stored events in one write transaction.
     *  Returns how many were actually stored and removed. */
    suspend fun removeEventsForModeration(ids: Collection<EventId>): Int {
        if (ids.isEmpty()) return 0
        var removed = 0
        // All ids share one transaction: ids that are not stored are skipped without failing the
        // rest, and each removal counts once.
        val result = execute { t ->
            for (id in ids) if (removeStoredEventFully(t, dbs, maintainers, id)) removed++
        }
        return if (result is WriteResult.Applied) removed else 0
    }

    override fun close() {
        // Only the first caller runs shutdown; later or concurrent calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Stop the sweeper, drain the writer, then close the bus and the env.
        sweeper?.stop()
        // The writer drains before the bus and env close, so pending jobs can still commit and
        // publish; the env closes last because every other part uses it.
        writer.shutdownBlocking(CLOSE_TIMEOUT_MILLIS)
        notifications.close()
        env.close()
    }

    companion object {
        /** Default LMDB map size: 64 GiB of reserved address space (grow on demand). */
        const val DEFAULT_MAP_SIZE: Long = 64L * 1024 * 1024 * 1024
        private const val CLOSE_TIMEOUT_MILLIS = 30_000L

        /**
         * Open (or create) a store at [path] with a dedicated batched writer and the
         * secondary-index plane. [maintainers] receives the opened [Databases] and returns
         * additional [IndexMaintainer]s to run on each write; the time index and the standard
         * index maintainers are always included.
         *
         * The stored search-index tokenizer version is checked here; a mismatch refuses to open.
         */
        fun open(
            path: String,
            mapSizeBytes: Long = DEFAULT_MAP_SIZE,
            maxDbs: Int = 64,
            maintainers: (Databases) -> List<IndexMaintainer> = { emptyList() },
            maxBatch: Int = 256,
            maxBatchWaitMillis: Long = 5L,
            channelCapacity: Int = 4_096,
            clock: () -> Long = { systemEpochSeconds() },
            sweepIntervalMillis: Long = 60_000L,
            sweepBatchLimit: Int = 1_000,
            searchConfig: SearchConfig = SearchConfig(),
            // Per-kind deletion protection: kind-5 deletions never remove events of kinds it accepts. Default: none.
            deletionProtected: (Int) -> Boolean = { false },
        ): Store {
            require(maxBatch > 0) { "maxBatch must be positive" }
            require(sweepBatchLimit > 0) { "sweepBatchLimit must be positive" }
            val env = StoreEnv.open(path, mapSizeBytes, maxDbs)
            try {
                val dbs = Databases(env)
                checkTokenizerVersion(env, dbs)
                // Resume the commit sequence from the persisted counter; a fresh store starts at
                // 0.
                val initialSeq = env.read { t ->
                    t.get(dbs.meta, "commit_seq".encodeToByteArray())?.let { getU64(it, 0) } ?: 0L
                }
                val bus = NotificationBus()
                // The time index maintainer always runs first, then the standard ones, then
                // caller-supplied ones.
                val maints = listOf<IndexMaintainer>(TimeIndexMaintainer(dbs)) +
                    standardIndexMaintainers(dbs) +
                    maintainers(dbs)
                val writer = Writer(env, dbs, maints, bus, initialSeq, maxBatch, maxBatchWaitMillis, channelCapacity, clock, searchConfig, deletionProtected)
                return Store(env, dbs, bus, writer, maints, clock, sweepBatchLimit, sweepIntervalMillis)
            } catch (e: Throwable) {
                env.close()
                throw e
            }
        }

        /** Match the stored search-index tokenizer version (v1) or refuse to serve. */
        private fun checkTokenizerVersion(env: StoreEnv, dbs: Databases) {
            val key = "tokenizer_version".encodeToByteArray()
            val stored = env.read { t -> t.get(dbs.meta, key) }
            // A store with no recorded version is stamped as v1 on first open.
            if (stored == null) {
                env.write { t ->
                    val v = ByteArray(4); putU32(v, 0, 1)
                    t.put(dbs.meta, key, v)
                }
                return
            }
            val version = getU32(stored, 0)
            // Any stored version other than 1, older or newer, refuses to open.
            if (version != 1) {
                throw StoreException.General(
                    "search index tokenizer version mismatch: this store's search index was " +
                        "built with tokenizer v$version but this binary uses v1. " +
                        "Refusing to serve stale search results — run with the matching binary or " +
                        "rebuild the search index (full reindex) before opening this store."
                )
            }
        }
    }

}
