/*
 * Persists relay coordination data (KeyPackages, per-recipient welcome queues, per-group join
 * requests and per-group message logs) in named sub-databases of one LMDB environment. Each public
 * suspend method switches to the `writer` context and runs exactly one read or write transaction,
 * so an item, its cursor advance and its index entries commit together or not at all. A KeyPackage
 * is held in three places that every publish, overwrite and removal keeps in step: the primary row
 * keyed by hashed ref, the identity's dup list, and the global `kp_order` table. Queue and message
 * rows use 40-byte `id ‖ seq` keys, so a prefix walk yields one entity's rows in key order, and
 * their sequences come from `nextSeq` over the shared `cursor` sub-db. Construction runs
 * `backfillKpOrder` once, so the global order exists before any method is called.
 */
package tools.relay.newlay.cordn.storage

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.sha256
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Persistent, LMDB-backed [CordnStorage]. `fetch*` first deletes the `consumed` items and then returns what is
 * still pending, `consume*` deletes exactly the matching items, and `page*` is a non-consuming browse.
 *
 * ### Layout — sub-databases in one [StoreEnv]
 *
 * | db | key | value |
 * |---|---|---|
 * | `kp` | `SHA256(keyPackageRef)` | KeyPackage record (incl. `flags`, `kp_seq` and `global_key_package_seq`) |
 * | `kp_by_identity` | `stable_pubkey_x` (**DUPSORT**) | `kp_seq(8) ‖ flags(1) ‖ SHA256(keyPackageRef)` |
 * | `kp_order` | `global_key_package_seq(8)` | `SHA256(keyPackageRef)` |
 * | `welcome` | `stable_pubkey_x ‖ welcome_seq(8)` | binary [WelcomeQueueRecord] |
 * | `join_request` | `SHA256(group_id) ‖ join_seq(8)` | binary [JoinRequestRecord] |
 * | `group_msg` | `SHA256(group_id) ‖ group_msg_seq(8)` | `created_at ‖ group_id ‖ opaque_message` |
 * | `cursor` | scope byte `‖ id(32)` | next seq to assign (u64) |
 * | `meta` | opened, not used by this class | |
 * | `processed` | opened, not used by this class | |
 *
 * Per-entity monotonic sequences (`kp_seq`, `welcome_seq`, `join_seq`, `group_msg_seq`) and the global
 * KeyPackage sequence start at 1 and are advanced in the same write transaction that stores the item.
 */
class LmdbCordnStorage private constructor(
    internal val env: StoreEnv,
    private val writer: CoroutineContext,
) : CordnStorage {

    private val kp: StoreDb = env.openDb("kp", dupSort = false)
    /**
     * The only DUPSORT sub-db: one 32-byte identity key holds many 41-byte dup values, one per
     * KeyPackage of that identity.
     */
    private val kpByIdentity: StoreDb = env.openDb("kp_by_identity", dupSort = true)
    private val welcome: StoreDb = env.openDb("welcome", dupSort = false)
    private val joinRequest: StoreDb = env.openDb("join_request", dupSort = false)
    private val groupMsg: StoreDb = env.openDb("group_msg", dupSort = false)
    private val cursor: StoreDb = env.openDb("cursor", dupSort = false)
    private val meta: StoreDb = env.openDb("meta", dupSort = false)
    private val processed: StoreDb = env.openDb("processed", dupSort = false)
    /**
     * `kpOrder` has to be opened before the `kpBackfilledAtOpen` initializer below, because Kotlin
     * runs property initializers top to bottom and the backfill reads and writes this handle.
     */
    private val kpOrder: StoreDb = env.openDb("kp_order", dupSort = false)

    /** KeyPackages stamped into `kp_order` by the open-time backfill — 0 when no backfill was needed. */
    internal val kpBackfilledAtOpen: Int = backfillKpOrder()

    /**
     * Hashing the UTF-8 ref gives a fixed 32-byte key whatever the ref's length; the same 32 bytes
     * are also stored in the identity dup values and as `kp_order` values.
     */
    private fun refKey(keyPackageRef: String): ByteArray = sha256(keyPackageRef.encodeToByteArray())

    /**
     * Fixed 32-byte digest of the group id, used as the prefix of join-request and group-message
     * keys and as the cursor id for their sequences.
     */
    private fun gidKey(groupId: String): ByteArray = sha256(groupId.encodeToByteArray())

    /** `scope(1) ‖ id(32)` cursor/sequence key. Scope byte distinguishes KP-by-identity, global KP, welcome, join
     *  and group sequences so they never collide in the shared `cursor` sub-db. */
    private fun scopedId(scope: Int, id32: ByteArray): ByteArray =
        ByteArray(33).also { it[0] = scope.toByte(); id32.copyInto(it, 1) }

    /** `id(32) ‖ seq(8)` composite key (sorted by id, then seq) — welcome / join / group_msg. */
    private fun compositeKey(prefix32: ByteArray, seq: Long): ByteArray =
        ByteArray(40).also { prefix32.copyInto(it, 0); Codecs.putU64(it, 32, seq) }

    /** Advances and returns the next monotonic sequence for `(scope, id32)` in this txn. */
    private fun nextSeq(txn: WriteTxn, scope: Int, id32: ByteArray, first: Long = 1L): Long {
        // The scope byte keeps per-identity, per-group and global counters apart, even when two of
        // them share the same 32-byte id.
        val id = scopedId(scope, id32)
        // A missing cursor means nothing was ever assigned, so the first call returns `first` (1)
        // and stores 2, and the next call returns 2 and stores 3.
        val seq = txn.get(cursor, id)?.let { Codecs.getU64(it, 0) } ?: first
        // The cursor stores the next value to hand out rather than the last one used, which is why
        // `lastSeq` subtracts one; nothing in this class decrements it, so removed items never
        // give their numbers back.
        txn.put(cursor, id, Codecs.putU64(seq + 1))
        return seq
    }

    /** The next sequence that WOULD be assigned for `(scope, id32)` WITHOUT advancing it (null if the
     *  entity never appended). */
    private fun peekSeq(txn: ReadTxn, scope: Int, id32: ByteArray): Long? =
        txn.get(cursor, scopedId(scope, id32))?.let { Codecs.getU64(it, 0) }

    /** The highest assigned sequence for `(scope, id32)` (zero when none was assigned). */
    private fun lastSeq(txn: ReadTxn, scope: Int, id32: ByteArray): Long =
        peekSeq(txn, scope, id32)?.minus(1) ?: 0L

    // region Record codecs
    private fun encodeKpRecord(record: PublishedKeyPackageRecord, seq: Long, gseq: Long): ByteArray =
        Codecs.Writer(record.keyPackageBytes.size + 72 + record.publicationEventJson.size)
            .raw(record.stablePubkey.bytes)
            .u8(if (record.isLastResort) 1 else 0)
            .u64(record.publishedAt)
            .u64(seq)
            .varString(record.keyPackageRef)
            .varBytes(record.keyPackageBytes)
            .varBytes(record.publicationEventJson)
            .u64(gseq)
            .toByteArray()

    /** Reads only the trailing global sequence of a `kp` value by skipping the three length-prefixed fields
     *  (0 for records written without one). */
    private fun peekKpGlobalSeq(value: ByteArray): Long {
        // The fixed prefix is 49 bytes: pubkey 32, flags 1, publishedAt 8, kp_seq 8, matching the
        // order written by `encodeKpRecord`.
        var off = 32 + 1 + 8 + 8
        // Each of ref, package bytes and event JSON is skipped as a 4-byte length plus its
        // payload; with lengths 10, 100 and 50 the offset moves 49 → 63 → 167 → 221.
        repeat(3) { off += 4 + Codecs.getU32(value, off) }
        // Rows written before the global sequence existed end right after the JSON, leaving fewer
        // than 8 bytes, and report 0; `backfillKpOrder` rewrites such rows with a sequence.
        return if (value.size - off >= 8) Codecs.getU64(value, off) else 0L
    }

    /**
     * Fields are read in exactly the order `encodeKpRecord` writes them; any change to one side
     * must be made to the other and to `peekKpGlobalSeq`.
     */
    private fun decodeKpRow(value: ByteArray): KpRow {
        val r = Codecs.Reader(value)
        val stablePubkey = PubKey(r.raw(32))
        val flags = r.u8()
        val publishedAt = r.u64()
        val seq = r.u64()
        val keyPackageRef = r.varString()
        val keyPackageBytes = r.varBytes()
        val publicationEventJson = r.varBytes()
        // The same trailing-sequence rule as `peekKpGlobalSeq`, so older rows decode with `gseq`
        // 0.
        val gseq = if (r.remaining() >= 8) r.u64() else 0L
        // `seq` and `gseq` travel next to the record because removal and republishing need them to
        // rebuild the exact dup value and `kp_order` key.
        return KpRow(
            record = PublishedKeyPackageRecord(
                stablePubkey = stablePubkey,
                keyPackageBytes = keyPackageBytes,
                keyPackageRef = keyPackageRef,
                isLastResort = (flags and FLAG_LAST_RESORT) != 0,
                publishedAt = publishedAt,
                publicationEventJson = publicationEventJson,
                sequence = gseq,
            ),
            seq = seq,
            gseq = gseq,
        )
    }

    // key: stable_pubkey_x (32B).  val: kp_seq(8) ‖ flags(1) ‖ SHA256(keyPackageRef).
    private fun encodeIdentityDup(seq: Long, isLastResort: Boolean, refKey: ByteArray): ByteArray =
        ByteArray(8 + 1 + 32).also {
            // The value must be rebuilt byte for byte for `deleteDup`, so callers pass the
            // `kp_seq` and last-resort flag that were stored, not new ones.
            Codecs.putU64(it, 0, seq)
            it[8] = (if (isLastResort) FLAG_LAST_RESORT else 0).toByte()
            // The ref digest fills bytes 9 to 40, which is the `copyOfRange(9, 41)` every identity
            // walk takes.
            refKey.copyInto(it, 9)
        }

    // key: stable_pubkey_x(32B) ‖ welcome_seq(8).  val: [WelcomeQueueRecord] codec.
    private fun encodeWelcome(record: WelcomeQueueRecord): ByteArray =
        Codecs.Writer(record.welcomeBytes.size + 32)
            .u64(record.createdAt)
            .u8(if (record.joinAfterCursor != null) 1 else 0)
            .u64(record.joinAfterCursor ?: 0L)
            .varString(record.keyPackageReference)
            .varBytes(record.welcomeBytes)
            .toByteArray()

    /**
     * The target is passed in rather than stored, since it is already the first 32 bytes of the
     * key.
     */
    private fun decodeWelcome(target: PubKey, key: ByteArray, value: ByteArray): WelcomeQueueRecord {
        val r = Codecs.Reader(value)
        val createdAt = r.u64()
        val hasCursor = r.u8() != 0
        // The u64 is always present in the value; it is only kept when the flag byte before it is
        // non-zero, otherwise `joinAfterCursor` is null.
        val joinAfter = r.u64()
        // The sequence is taken from bytes 32 to 39 of the row key, not from the value.
        return WelcomeQueueRecord(
            targetStablePubkey = target,
            keyPackageReference = r.varString(),
            welcomeBytes = r.varBytes(),
            createdAt = createdAt,
            joinAfterCursor = if (hasCursor) joinAfter else null,
            sequence = Codecs.getU64(key, 32),
        )
    }

    // key: SHA256(group_id)(32B) ‖ join_seq(8).  val: [JoinRequestRecord] codec.
    private fun encodeJoinRequest(record: JoinRequestRecord): ByteArray =
        Codecs.Writer(64)
            .u64(record.createdAt)
            .raw(record.requesterStablePubkey.bytes)
            .varString(record.keyPackageRef)
            .varString(record.groupId)
            .toByteArray()

    /**
     * Reads fields in the order `encodeJoinRequest` writes them; `createdAt` comes first, which is
     * what `deleteExpiredIn` reads at offset 0.
     */
    internal fun decodeJoinRequest(key: ByteArray, value: ByteArray): JoinRequestRecord {
        val r = Codecs.Reader(value)
        val createdAt = r.u64()
        val requester = PubKey(r.raw(32))
        val mlsRef = r.varString()
        val groupId = r.varString()
        return JoinRequestRecord(groupId = groupId, requesterStablePubkey = requester, keyPackageRef = mlsRef, createdAt = createdAt, sequence = Codecs.getU64(key, 32))
    }

    // key: SHA256(group_id)(32B) ‖ group_msg_seq(8).  val: created_at(8) ‖ group_id ‖ opaque_message.
    private fun encodeGroupMessage(groupId: String, opaque: ByteArray, createdAt: Long): ByteArray =
        Codecs.Writer(groupId.length + 16 + opaque.size)
            .u64(createdAt)
            .varString(groupId)
            .varBytes(opaque)
            .toByteArray()

    /**
     * The returned `cursor` is the per-group append sequence, so it can be fed back as
     * `afterCursor` to resume paging.
     */
    internal fun decodeGroupMessage(key: ByteArray, value: ByteArray): GroupMessageRecord {
        val seq = Codecs.getU64(key, 32) // the sequence comes from the row key
        val r = Codecs.Reader(value)
        val createdAt = r.u64()
        val groupId = r.varString()
        return GroupMessageRecord(cursor = seq, groupId = groupId, opaqueMessage = r.varBytes(), createdAt = createdAt)
    }
    // endregion

    /** Visits every key starting with [prefix32] from [fromSeq] on (stops at the first non-matching key). */
    private fun forEachWithPrefix(txn: ReadTxn, db: StoreDb, prefix32: ByteArray, fromSeq: Long = 0, block: (key: ByteArray, value: ByteArray) -> Boolean) {
        // Starting at `prefix ‖ fromSeq` lands the cursor on the first row of this entity at or
        // after that sequence; a `fromSeq` of 0 starts at the entity's first row.
        txn.forEachFrom(db, compositeKey(prefix32, fromSeq)) { key, value ->
            if (key.size != 40) return@forEachFrom false
            // The first key whose 32-byte prefix differs belongs to another entity and ends the
            // walk, so one call never spills into a neighbour's rows.
            for (i in 0 until 32) {
                if (key[i] != prefix32[i]) return@forEachFrom false
            }
            // The block's Boolean is handed back to the walk: true continues, false stops.
            block(key, value)
        }
    }

    /** Pages `id`'s entries by sequence in `[after+1, before)`, decoding at most [limit]. */
    private fun <T> pageWithPrefix(txn: ReadTxn, db: StoreDb, prefix32: ByteArray, after: Long, before: Long, limit: Int, decode: (key: ByteArray, value: ByteArray) -> T): List<T> {
        // The window is half-open: with after 3, before 7 and limit 2, the walk starts at seq 4,
        // decodes 4 and 5, and stops once two are collected.
        val out = ArrayList<T>()
        // A zero or negative limit returns an empty list without opening a cursor.
        if (limit <= 0) return out
        forEachWithPrefix(txn, db, prefix32, fromSeq = after + 1) { key, value ->
            if (Codecs.getU64(key, 32) >= before) return@forEachWithPrefix false
            out += decode(key, value)
            out.size < limit
        }
        return out
    }

    /**
     * Compares bytes as 0 to 255 rather than Kotlin's signed -128 to 127, and when one array is a
     * prefix of the other the shorter sorts first.
     */
    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val d = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (d != 0) return d
        }
        return a.size - b.size
    }

    /** Stamps a `kp_order` entry (and a global sequence) for every KeyPackage of a store that has `kp` rows but
     *  an empty `kp_order`, ordered by `publishedAt` and then by unsigned ref-key. Returns the number stamped. */
    private fun backfillKpOrder(): Int {
        // The check runs in its own read transaction, so a store that already has `kp_order` rows,
        // or has no KeyPackages at all, never opens a write transaction here.
        val needed = env.read { txn -> txn.entryCount(kpOrder) == 0L && txn.entryCount(kp) > 0L }
        if (!needed) return 0
        return env.write { txn ->
            val rows = ArrayList<Pair<ByteArray, KpRow>>()
            // Every primary row is gathered before anything is rewritten, so the walk over `kp` is
            // not mixed with puts into `kp`.
            txn.forEachFrom(kp) { key, value ->
                rows += key to decodeKpRow(value)
                true
            }
            // Ties on `publishedAt` are broken by the unsigned ref digest, which gives the same
            // order on every run; rows published at 50 and 100 receive global sequences 1 and 2.
            rows.sortWith { a, b ->
                val byTime = a.second.record.publishedAt.compareTo(b.second.record.publishedAt)
                if (byTime != 0) byTime else compareUnsigned(a.first, b.first)
            }
            for ((rk, row) in rows) {
                // Numbers come from the same global cursor that `publishKeyPackage` uses, so
                // packages published later continue after the backfilled ones.
                val globalSeq = nextSeq(txn, SCOPE_KP_GLOBAL_SEQ, GLOBAL_ID)
                // The record is rewritten with its original `kp_seq` and the new global sequence
                // appended, so `peekKpGlobalSeq` stops reporting 0 for it.
                txn.put(kp, rk, encodeKpRecord(row.record, row.seq, globalSeq))
                txn.put(kpOrder, Codecs.putU64(globalSeq), rk)
            }
            rows.size
        }
    }

    /**
     * `MAX_DBS` must cover the nine `openDb` calls above; a new sub-db needs this count raised.
     */
    companion object {
        /** Number of named sub-databases the environment is opened with. */
        const val MAX_DBS = 9

        /** `flags` bit 0 — the `last_resort` marker, mirrored in the kp_by_identity dup value so the
         *  identity consume walk can tell regular from last-resort packages without reading `kp`. */
        private const val FLAG_LAST_RESORT = 0x01

        /**
         * Each scope value is distinct, so the `cursor` keys built by `scopedId` for different
         * kinds of sequence cannot coincide.
         */
        private const val SCOPE_KP_SEQ = 3          // stable_pubkey_x
        private const val SCOPE_WELCOME_SEQ = 1     // stable_pubkey_x
        private const val SCOPE_JOIN_SEQ = 2        // SHA256(group_id)
        private const val SCOPE_GROUP_MSG = 0       // SHA256(group_id)
        private const val SCOPE_KP_GLOBAL_SEQ = 4   // one global KeyPackage publication/order sequence

        /** The 32-byte zero id used by the single global KeyPackage sequence cursor. */
        private val GLOBAL_ID = ByteArray(32)

        /** Opens (or creates) a Cordn LMDB store at [path]. Every store operation runs on [writer]. */
        fun open(path: String, mapSizeBytes: Long, writer: CoroutineContext): LmdbCordnStorage =
            LmdbCordnStorage(StoreEnv.open(path, mapSizeBytes, MAX_DBS), writer)
    }

    /**
     * The whole check-and-write runs in one write transaction, so two publishes of the same ref
     * cannot interleave.
     */
    override suspend fun publishKeyPackage(record: PublishedKeyPackageRecord): PublishedKeyPackageRecord = withContext(writer) { env.write { txn ->
        val rk = refKey(record.keyPackageRef)
        val existing = txn.get(kp, rk)?.let { decodeKpRow(it) }
        // A ref already owned by another identity is refused with `KeyPackageRefInUseException`
        // rather than reassigned.
        if (existing != null && existing.record.stablePubkey != record.stablePubkey) throw KeyPackageRefInUseException()
        // Republishing by the same identity keeps both `kp_seq` and the global sequence, so the
        // package keeps its place in the dup list and in `kp_order`.
        if (existing != null) {
            // The old dup value is removed with the old last-resort flag, because the flag is part
            // of the stored bytes and may change with the new record.
            txn.deleteDup(kpByIdentity, existing.record.stablePubkey.bytes, encodeIdentityDup(existing.seq, existing.record.isLastResort, rk))
            txn.put(kp, rk, encodeKpRecord(record, existing.seq, existing.gseq))
            txn.putDup(kpByIdentity, record.stablePubkey.bytes, encodeIdentityDup(existing.seq, record.isLastResort, rk))
            record.copy(sequence = existing.gseq)
        } else {
            // A new package takes the next per-identity `kp_seq` and the next global sequence,
            // both advanced in this transaction.
            val seq = nextSeq(txn, SCOPE_KP_SEQ, record.stablePubkey.bytes)
            val globalSeq = nextSeq(txn, SCOPE_KP_GLOBAL_SEQ, GLOBAL_ID)
            txn.put(kp, rk, encodeKpRecord(record, seq, globalSeq))
            txn.put(kpOrder, Codecs.putU64(globalSeq), rk)
            txn.putDup(kpByIdentity, record.stablePubkey.bytes, encodeIdentityDup(seq, record.isLastResort, rk))
            // The returned copy carries the global sequence, which is the value the paging methods
            // filter on.
            record.copy(sequence = globalSeq)
        }
    } }

    /**
     * Results follow the identity's dup order; a dup whose primary row is missing is skipped, not
     * reported.
     */
    override suspend fun listKeyPackagesForIdentity(stablePubkey: PubKey): List<PublishedKeyPackageRecord> = withContext(writer) { env.read { txn ->
        val out = ArrayList<PublishedKeyPackageRecord>()
        txn.forEachDup(kpByIdentity, stablePubkey.bytes) { dup ->
            val rk = dup.copyOfRange(9, 41) // after kp_seq(8) + flags(1) → SHA256(keyPackageRef)
            txn.get(kp, rk)?.let { out += decodeKpRow(it).record }
            true
        }
        out
    } }

    /**
     * Uses the widest window (after 0, before `Long.MAX_VALUE`, no limit), so every package, or
     * every package of the given authors, is returned.
     */
    override suspend fun listAllKeyPackages(stablePubkeys: Collection<PubKey>?): List<PublishedKeyPackageRecord> =
        pageAllKeyPackages(0, Long.MAX_VALUE, Int.MAX_VALUE, stablePubkeys)

    /**
     * With `stablePubkeys` set only the identity walk is used and `descending` is handled there;
     * otherwise the `kp_order` walk direction decides.
     */
    override suspend fun pageAllKeyPackages(afterSequence: Long, beforeSequence: Long, limit: Int, stablePubkeys: Collection<PubKey>?, descending: Boolean): List<PublishedKeyPackageRecord> = withContext(writer) { env.read { txn ->
        if (stablePubkeys != null) pageKeyPackagesOfIn(txn, stablePubkeys, afterSequence, beforeSequence, limit, descending)
        else if (descending) pageKeyPackagesDescendingIn(txn, afterSequence, beforeSequence, limit)
        else pageKeyPackagesIn(txn, afterSequence, beforeSequence, limit)
    } }

    /**
     * The author-scoped page ([CordnStorage.pageAllKeyPackages] with `stablePubkeys` set): walks only the
     * given identities' `kp_by_identity` dup entries, keeps those whose global sequence lies in
     * `[after+1, before)`, orders them by that sequence (ascending or descending) and returns at most [limit].
     */
    private fun pageKeyPackagesOfIn(
        txn: ReadTxn,
        stablePubkeys: Collection<PubKey>,
        after: Long,
        before: Long,
        limit: Int,
        descending: Boolean,
    ): List<PublishedKeyPackageRecord> {
        // A zero or negative limit returns an empty list before any identity is walked.
        if (limit <= 0) return emptyList()
        val gathered = ArrayList<Pair<Long, ByteArray>>()
        // `toSet()` drops repeated authors, so the same package is not gathered twice.
        for (author in stablePubkeys.toSet()) {
            // the sequence window is applied during the walk so out-of-range entries are never sorted
            txn.forEachDup(kpByIdentity, author.bytes) { dup ->
                val mlsRef = dup.copyOfRange(9, 41)
                // Only the trailing global sequence is read at this stage; the full decode waits
                // until the window and the limit have been applied.
                txn.get(kp, mlsRef)?.let { primary ->
                    val gseq = peekKpGlobalSeq(primary)
                    if (after + 1 <= gseq && gseq < before) gathered += gseq to mlsRef
                }
                true
            }
        }
        // Sorting across all authors before applying the limit makes the page follow global order;
        // with sequences 7 and 3 from one author and 5 from another, limit 2 ascending returns 3
        // and 5.
        if (descending) gathered.sortByDescending { it.first } else gathered.sortBy { it.first }
        val out = ArrayList<PublishedKeyPackageRecord>()
        for ((_, mlsRef) in gathered) {
            if (out.size >= limit) break
            // The primary row is read a second time within the same transaction, which sees the
            // same data as the first read.
            txn.get(kp, mlsRef)?.let { out += decodeKpRow(it).record }
        }
        return out
    }

    private fun pageKeyPackagesIn(txn: ReadTxn, after: Long, before: Long, limit: Int): List<PublishedKeyPackageRecord> {
        val out = ArrayList<PublishedKeyPackageRecord>()
        if (limit <= 0) return out
        // `kp_order` keys are the encoded global sequence, so starting at `after + 1` skips
        // everything up to and including `after`.
        txn.forEachFrom(kpOrder, Codecs.putU64(after + 1)) { key, mlsRef ->
            if (Codecs.getU64(key, 0) >= before) return@forEachFrom false
            txn.get(kp, mlsRef)?.let { out += decodeKpRow(it).record }
            out.size < limit
        }
        return out
    }

    private fun pageKeyPackagesDescendingIn(txn: ReadTxn, after: Long, before: Long, limit: Int): List<PublishedKeyPackageRecord> {
        val out = ArrayList<PublishedKeyPackageRecord>()
        if (limit <= 0) return out
        // Walks `kp_order` downward from the `before` key and ends at the first sequence at or
        // below `after`, so results come newest first.
        txn.forEachBefore(kpOrder, Codecs.putU64(before)) { key, mlsRef ->
            if (Codecs.getU64(key, 0) <= after) return@forEachBefore false
            // A `kp_order` entry whose primary row is gone is skipped, but the walk continues.
            txn.get(kp, mlsRef)?.let { out += decodeKpRow(it).record }
            out.size < limit
        }
        return out
    }

    /**
     * Counts `kp_order` rows; after a backfill this equals the number of KeyPackages stamped.
     */
    internal suspend fun kpOrderEntryCount(): Long = withContext(writer) { env.read { txn -> txn.entryCount(kpOrder) } }

    /**
     * Reports the highest global sequence ever assigned, including packages that were removed
     * since, or 0 when none was assigned.
     */
    override suspend fun getLastKeyPackageSequence(): Long = withContext(writer) { env.read { txn -> lastSeq(txn, SCOPE_KP_GLOBAL_SEQ, GLOBAL_ID) } }

    override suspend fun getKeyPackage(keyPackageRef: String): PublishedKeyPackageRecord? = withContext(writer) { env.read { txn ->
        val bytes = txn.get(kp, refKey(keyPackageRef)) ?: return@read null
        decodeKpRow(bytes).record
    } }

    /**
     * Deletes all three index entries in one transaction and returns the removed record, or null
     * when the ref is unknown.
     */
    override suspend fun removeKeyPackage(keyPackageRef: String): PublishedKeyPackageRecord? = withContext(writer) { env.write { txn ->
        val rk = refKey(keyPackageRef)
        val bytes = txn.get(kp, rk) ?: return@write null
        val row = decodeKpRow(bytes)
        txn.delete(kp, rk)
        // `kp_order` is keyed by the global sequence, which the decoded row supplies.
        txn.delete(kpOrder, Codecs.putU64(row.gseq))
        txn.deleteDup(kpByIdentity, row.record.stablePubkey.bytes, encodeIdentityDup(row.seq, row.record.isLastResort, rk))
        row.record
    } }

    /**
     * The identifier is tried first as a hashed ref, and only if no such row exists is it parsed
     * as a pubkey.
     */
    override suspend fun consumeKeyPackage(identifier: String): PublishedKeyPackageRecord? = withContext(writer) { env.write { txn ->
        // An exact KeyPackage ref wins; otherwise a parseable pubkey names an identity whose regular packages
        // are consumed first.
        val exactRef = refKey(identifier)
        // Any identifier is hashed and looked up, even one that will later parse as a pubkey.
        val exact = txn.get(kp, exactRef)?.let { decodeKpRow(it) }
        if (exact != null) {
            // A last-resort package is returned but never removed.
            return@write if (exact.record.isLastResort) exact.record else removeKeyPackageIn(txn, exactRef)
        }
        // An identifier that is neither a stored ref nor a parseable pubkey yields null.
        val identity = PubKey.parse(identifier) ?: return@write null
        var regularRef: ByteArray? = null
        var lastSeenRef: ByteArray? = null
        // Only the flag byte of each dup value is examined, so the walk never decodes primary
        // rows.
        txn.forEachDup(kpByIdentity, identity.bytes) { dup ->
            val rk = dup.copyOfRange(9, 41) // after kp_seq(8) + flags(1) → SHA256(keyPackageRef)
            // The last dup visited is remembered so that, with no regular package, a last-resort
            // one can still be returned.
            lastSeenRef = rk
            val regular = (dup[8].toInt() and FLAG_LAST_RESORT) == 0 // flags bit 0 clear = regular
            // A regular package ends the walk at once; last-resort entries are passed over and the
            // walk continues.
            if (regular) { regularRef = rk; false } else true // stop at the first regular in kp_seq order
        }
        // A regular package is removed from all three indexes and returned, so each call hands it
        // out once.
        regularRef?.let { rk -> return@write removeKeyPackageIn(txn, rk) }
        lastSeenRef?.let { rk ->
            // Only last-resort packages remain: return the last one seen without removing it.
            txn.get(kp, rk)?.let { return@write decodeKpRow(it).record }
        }
        // Reached when the identity has no dup entries, or when the last dup visited points at a
        // missing primary row.
        null
    } }

    /**
     * Shared removal used by `consumeKeyPackage`; it does the same deletions as `removeKeyPackage`
     * but inside the caller's transaction.
     */
    private fun removeKeyPackageIn(txn: WriteTxn, rk: ByteArray): PublishedKeyPackageRecord? {
        val row = txn.get(kp, rk)?.let { decodeKpRow(it) } ?: return null
        txn.delete(kp, rk)
        txn.delete(kpOrder, Codecs.putU64(row.gseq))
        txn.deleteDup(kpByIdentity, row.record.stablePubkey.bytes, encodeIdentityDup(row.seq, row.record.isLastResort, rk))
        return row.record
    }

    /**
     * Each target has its own welcome sequence, so sequences of different recipients are
     * independent and start at 1.
     */
    override suspend fun storeWelcome(record: WelcomeQueueRecord): WelcomeQueueRecord = withContext(writer) { env.write { txn ->
        val seq = nextSeq(txn, SCOPE_WELCOME_SEQ, record.targetStablePubkey.bytes)
        txn.put(welcome, compositeKey(record.targetStablePubkey.bytes, seq), encodeWelcome(record))
        record.copy(sequence = seq)
    } }

    /**
     * Deletion and listing share one write transaction, so the list never contains an item that
     * was named in `consumed`.
     */
    override suspend fun fetchPendingWelcomes(targetStablePubkey: PubKey, consumed: List<ConsumedWelcomeRef>): List<WelcomeQueueRecord> = withContext(writer) { env.write { txn ->
        consumePendingWelcomesIn(txn, targetStablePubkey, consumed)
        // Lists the target's entire queue with no window and no limit.
        pageWithPrefix(txn, welcome, targetStablePubkey.bytes, 0, Long.MAX_VALUE, Int.MAX_VALUE) { key, value -> decodeWelcome(targetStablePubkey, key, value) }
    } }

    /**
     * Returns how many welcomes were deleted.
     */
    override suspend fun consumePendingWelcomes(targetStablePubkey: PubKey, consumed: List<ConsumedWelcomeRef>): Int = withContext(writer) { env.write { txn -> consumePendingWelcomesIn(txn, targetStablePubkey, consumed) }
    }

    /**
     * An empty `consumed` list returns 0 without walking the queue.
     */
    internal fun consumePendingWelcomesIn(txn: WriteTxn, target: PubKey, consumed: List<ConsumedWelcomeRef>): Int {
        if (consumed.isEmpty()) return 0
        val toDelete = ArrayList<ByteArray>()
        forEachWithPrefix(txn, welcome, target.bytes) { key, value ->
            val record = decodeWelcome(target, key, value)
            // A welcome matches on KeyPackage reference and `createdAt` together; one reference
            // can match several rows, and all of them are deleted.
            if (consumed.any { it.keyPackageReference == record.keyPackageReference && it.createdAt == record.createdAt }) {
                // Keys are copied and deleted only after the walk ends, so the cursor is never
                // moved by deletions during iteration.
                toDelete += key.copyOf()
            }
            true
        }
        toDelete.forEach { txn.delete(welcome, it) }
        return toDelete.size
    }

    /**
     * Read-only paging over the target's queue; it deletes nothing, unlike `fetchPendingWelcomes`.
     */
    override suspend fun pagePendingWelcomes(targetStablePubkey: PubKey, afterSequence: Long, beforeSequence: Long, limit: Int): List<WelcomeQueueRecord> = withContext(writer) { env.read { txn ->
        pageWithPrefix(txn, welcome, targetStablePubkey.bytes, afterSequence, beforeSequence, limit) { key, value -> decodeWelcome(targetStablePubkey, key, value) }
    } }

    /**
     * The highest welcome sequence ever assigned to the target, which stays unchanged when
     * welcomes are consumed or expired.
     */
    override suspend fun getLastWelcomeSequence(targetStablePubkey: PubKey): Long = withContext(writer) { env.read { txn -> lastSeq(txn, SCOPE_WELCOME_SEQ, targetStablePubkey.bytes) } }

    /**
     * Scans the target's full queue and keeps every row with the given reference, in queue order.
     */
    override suspend fun findPendingWelcomes(targetStablePubkey: PubKey, keyPackageReference: String): List<WelcomeQueueRecord> = withContext(writer) { env.read { txn ->
        val out = ArrayList<WelcomeQueueRecord>()
        forEachWithPrefix(txn, welcome, targetStablePubkey.bytes) { key, value ->
            val record = decodeWelcome(targetStablePubkey, key, value)
            if (record.keyPackageReference == keyPackageReference) out += record
            true
        }
        out
    } }

    /**
     * Welcome values begin with `createdAt`, which is what `deleteExpiredIn` compares.
     */
    override suspend fun deleteExpiredWelcomes(maxAgeThreshold: Long): Int = withContext(writer) { deleteExpiredIn(welcome, maxAgeThreshold) }

    override suspend fun storeJoinRequest(record: JoinRequestRecord): JoinRequestRecord = withContext(writer) { env.write { txn ->
        val gid = gidKey(record.groupId)
        // A re-request from the same requester overwrites its earlier entry in place; new requesters are
        // capped at 100 pending requests per group.
        var existingRef: ByteArray? = null
        // Counts every pending request of the group, including the requester's own, while looking
        // for an earlier request.
        var pending = 0
        forEachWithPrefix(txn, joinRequest, gid) { key, value ->
            pending += 1
            // Only the first matching row is kept.
            if (existingRef == null && decodeJoinRequest(key, value).requesterStablePubkey == record.requesterStablePubkey) {
                existingRef = key.copyOf()
            }
            true
        }
        existingRef?.let { ref ->
            txn.put(joinRequest, ref, encodeJoinRequest(record))
            record.copy(sequence = Codecs.getU64(ref, 32))
        } ?: run {
            // With 100 requests already pending, a new requester is refused with
            // `TooManyPendingJoinRequestsException`, so the 101st distinct requester fails.
            if (pending >= 100) throw TooManyPendingJoinRequestsException()
            val seq = nextSeq(txn, SCOPE_JOIN_SEQ, gid)
            txn.put(joinRequest, compositeKey(gid, seq), encodeJoinRequest(record))
            record.copy(sequence = seq)
        }
    } }

    /**
     * Deletion and listing run in one write transaction.
     */
    override suspend fun fetchPendingJoinRequests(groupId: String, consumed: List<ConsumedJoinRequestRef>): List<JoinRequestRecord> = withContext(writer) { env.write { txn -> fetchPendingJoinRequestsIn(txn, groupId, consumed) } }

    private fun fetchPendingJoinRequestsIn(txn: WriteTxn, groupId: String, consumed: List<ConsumedJoinRequestRef>): List<JoinRequestRecord> {
        consumePendingJoinRequestsIn(txn, groupId, consumed)
        // Lists the group's full queue with no window and no limit, after the deletions.
        return pageWithPrefix(txn, joinRequest, gidKey(groupId), 0, Long.MAX_VALUE, Int.MAX_VALUE, ::decodeJoinRequest)
    }

    override suspend fun consumePendingJoinRequests(groupId: String, consumed: List<ConsumedJoinRequestRef>): Int = withContext(writer) { env.write { txn -> consumePendingJoinRequestsIn(txn, groupId, consumed) } }

    /**
     * An empty `consumed` list returns 0 without hashing the group id or walking the queue.
     */
    internal fun consumePendingJoinRequestsIn(txn: WriteTxn, groupId: String, consumed: List<ConsumedJoinRequestRef>): Int {
        if (consumed.isEmpty()) return 0
        val gid = gidKey(groupId)
        val toDelete = ArrayList<ByteArray>()
        forEachWithPrefix(txn, joinRequest, gid) { key, value ->
            val record = decodeJoinRequest(key, value)
            // A request matches on requester and `createdAt` together, so a request overwritten
            // with a new `createdAt` is not removed by a stale reference.
            if (consumed.any { it.requesterStablePubkey == record.requesterStablePubkey && it.createdAt == record.createdAt }) {
                toDelete += key.copyOf()
            }
            true
        }
        toDelete.forEach { txn.delete(joinRequest, it) }
        return toDelete.size
    }

    /**
     * Read-only paging; nothing is deleted.
     */
    override suspend fun pagePendingJoinRequests(groupId: String, afterSequence: Long, beforeSequence: Long, limit: Int): List<JoinRequestRecord> = withContext(writer) { env.read { txn ->
        pageWithPrefix(txn, joinRequest, gidKey(groupId), afterSequence, beforeSequence, limit, ::decodeJoinRequest)
    } }

    /**
     * The highest join sequence ever assigned to the group, or 0 if none was.
     */
    override suspend fun getLastJoinRequestSequence(groupId: String): Long = withContext(writer) { env.read { txn -> lastSeq(txn, SCOPE_JOIN_SEQ, gidKey(groupId)) } }

    /**
     * All groups share one write transaction; results are concatenated in the order of `groups`,
     * so a group id listed twice appears twice.
     */
    override suspend fun fetchManyPendingJoinRequests(groups: List<String>, consumed: List<ConsumedJoinRequestWithGroupRef>): List<JoinRequestRecord> = withContext(writer) { env.write { txn ->
        groups.flatMap { groupId ->
            val gid = gidKey(groupId)
            // Only the consumed references tagged with this group are applied to it.
            val forGroup = consumed.filter { it.groupId == groupId }
            if (forGroup.isNotEmpty()) {
                val toDelete = ArrayList<ByteArray>()
                forEachWithPrefix(txn, joinRequest, gid) { key, value ->
                    val record = decodeJoinRequest(key, value)
                    if (forGroup.any { it.requesterStablePubkey == record.requesterStablePubkey && it.createdAt == record.createdAt }) {
                        toDelete += key.copyOf()
                    }
                    true
                }
                toDelete.forEach { txn.delete(joinRequest, it) }
            }
            // Runs even when nothing was deleted, so each group's remaining queue is always
            // listed.
            pageWithPrefix(txn, joinRequest, gid, 0, Long.MAX_VALUE, Int.MAX_VALUE, ::decodeJoinRequest)
        }
    } }

    override suspend fun findPendingJoinRequest(groupId: String, requesterStablePubkey: PubKey): JoinRequestRecord? = withContext(writer) { env.read { txn ->
        var found: JoinRequestRecord? = null
        forEachWithPrefix(txn, joinRequest, gidKey(groupId)) { key, value ->
            val r = decodeJoinRequest(key, value)
            if (r.requesterStablePubkey == requesterStablePubkey) found = r
            // Returning false once `found` is set ends the walk at the first match.
            found == null // stop at the first match
        }
        found
    } }

    /**
     * Join-request values also begin with `createdAt`, so the same expiry routine applies.
     */
    override suspend fun deleteExpiredJoinRequests(maxAgeThreshold: Long): Int = withContext(writer) { deleteExpiredIn(joinRequest, maxAgeThreshold) }

    private fun deleteExpiredIn(db: StoreDb, maxAgeThreshold: Long): Int {
        // A zero or negative threshold deletes nothing and opens no transaction.
        if (maxAgeThreshold <= 0) return 0
        return env.write { txn ->
            val toDelete = ArrayList<ByteArray>()
            // Walks the entire sub-db across all targets or groups, reading a u64 `createdAt` at
            // value offset 0.
            txn.forEachFrom(db) { key, value ->
                if (Codecs.getU64(value, 0) < maxAgeThreshold) toDelete += key.copyOf()
                true
            }
            toDelete.forEach { txn.delete(db, it) }
            // Returns the number of rows deleted.
            toDelete.size
        }
    }

    override suspend fun appendGroupMessage(groupId: String, opaqueMessage: ByteArray, createdAt: Long): GroupMessageRecord = withContext(writer) { env.write { txn ->
        val gid = gidKey(groupId)
        // Message sequences are per group and start at 1, so the first message of a group gets
        // cursor 1.
        val seq = nextSeq(txn, SCOPE_GROUP_MSG, gid)
        txn.put(groupMsg, compositeKey(gid, seq), encodeGroupMessage(groupId, opaqueMessage, createdAt))
        // The returned record holds the caller's `opaqueMessage` array rather than a decoded copy.
        GroupMessageRecord(cursor = seq, groupId = groupId, opaqueMessage = opaqueMessage, createdAt = createdAt)
    } }

    override suspend fun fetchGroupMessages(input: FetchGroupMessagesInput): List<GroupMessageRecord> = withContext(writer) { env.read { txn -> fetchGroupMessagesIn(txn, input) } }

    /**
     * Null bounds mean an open window: `afterCursor` defaults to 0, `beforeCursor` to
     * `Long.MAX_VALUE` and `limit` to no limit.
     */
    private fun fetchGroupMessagesIn(txn: ReadTxn, input: FetchGroupMessagesInput): List<GroupMessageRecord> = pageWithPrefix(txn, groupMsg, gidKey(input.groupId), input.afterCursor ?: 0L, input.beforeCursor ?: Long.MAX_VALUE, input.limit ?: Int.MAX_VALUE, ::decodeGroupMessage)

    /**
     * One read transaction covers all inputs, so every group is read from the same snapshot.
     */
    override suspend fun fetchManyGroupMessages(groups: List<FetchGroupMessagesInput>): List<GroupMessageRecord> = withContext(writer) { env.read { txn ->
        groups.flatMap { fetchGroupMessagesIn(txn, it) }
    } }

    /**
     * Returns null for a group that never had a message; otherwise the last cursor is the next
     * sequence minus one, so after three appends it is 3.
     */
    override suspend fun getGroupRouting(groupId: String): GroupRoutingRecord? = withContext(writer) { env.read { txn ->
        peekSeq(txn, SCOPE_GROUP_MSG, gidKey(groupId))?.let { GroupRoutingRecord(groupId = groupId, lastMessageCursor = it - 1) }
    } }

    /**
     * Closes the environment that holds every sub-db handle opened by this instance.
     */
    override fun close() = env.close()

    /**
     * Carries the stored `kp_seq` and global sequence next to the record; removal and republishing
     * need both to rebuild the exact dup value and `kp_order` key.
     */
    private class KpRow(val record: PublishedKeyPackageRecord, val seq: Long, val gseq: Long)
}
