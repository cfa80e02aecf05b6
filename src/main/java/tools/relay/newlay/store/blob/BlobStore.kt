package tools.relay.newlay.store.blob

import okio.BufferedSink
import okio.BufferedSource
import okio.FileSystem
import okio.HashingSink
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.toHex
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.getU32
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU32
import tools.relay.newlay.store.putU64
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.WriteTxn
import tools.relay.newlay.store.lmdb.storeFileSystem

/** `Content-Type` recorded for blobs without a declared one. */
const val DEFAULT_BLOB_MIME = "application/octet-stream"

/**
 * Content-addressed blob storage plus the `blob_*` indexes.
 *
 *  - Blobs are identified by the sha256 of their bytes and stored
 *    content-addressed as `<root>/<sha[0:2]>/<sha[2:4]>/<sha>`.
 *  - Uploads stream into `<root>/tmp` (never a partial file under a real
 *    content address); sha256 is computed on the fly and size is capped.
 *  - `store()` moves the file into its home and upserts the ownership
 *    triple (`blob_meta`/`blob_owner`/`blob_list`) in one WriteTxn. A
 *    re-upload by the same owner leaves the existing rows as they are.
 *  - Removing a claim happens in a WriteTxn; the file is deleted after the
 *    commit once the last owner's claim is gone.
 *
 * Claim classes: every owner row carries a class — an 8-byte value is
 * `STANDARD`; a 9-byte value stores the class code in byte 8.
 */
public class BlobStore(
    private val store: Store,
    private val dbs: BlobDatabases,
    directory: String,
    private val nowMillis: () -> Long,
    private val fileSystem: FileSystem,
) {
    public constructor(
        store: Store,
        dbs: BlobDatabases,
        directory: String,
        nowMillis: () -> Long,
    ) : this(store, dbs, directory, nowMillis, storeFileSystem)

    private val root: Path = directory.toPath()
    private val tmpDir: Path = root / "tmp"

    private val uploadCounter = atomic(0L)

    // Running byte totals per sealed claim class: UNKNOWN until the first
    // owner-table scan, then kept current by adjustTotal.
    private val sealedTotal = atomic(UNKNOWN)
    private val mediaTotal = atomic(UNKNOWN)

    init {
        fileSystem.createDirectories(tmpDir)
    }

    public class BlobReader(
        private val source: BufferedSource,
    ) : AutoCloseable {
        public fun read(buffer: ByteArray, offset: Int = 0, byteCount: Int = buffer.size - offset): Int =
            source.read(buffer, offset, byteCount)

        public fun skip(byteCount: Long) {
            source.skip(byteCount)
        }

        override fun close() {
            source.close()
        }
    }

    public fun beginUpload(maxBytes: Long): Upload = Upload(maxBytes)

    public inner class Upload(
        private val maxBytes: Long,
    ) {
        // The counter keeps temp names unique when two uploads start within the same millisecond.
        private val tmpPath: Path = tmpDir / "upload-${nowMillis()}-${uploadCounter.incrementAndGet()}.tmp"

        private var state = OPEN
        private var sha256Hex: String? = null

        // Every chunk is hashed as it streams into the tmp file.
        private val hashing = HashingSink.sha256(fileSystem.sink(tmpPath))
        private val sink: BufferedSink = hashing.buffer()

        public var size: Long = 0L
            private set

        public fun write(bytes: ByteArray, offset: Int = 0, byteCount: Int = bytes.size - offset) {
            check(state == OPEN) { "upload is not open" }
            // The limit is checked before any byte of the chunk is written, so the temp file never
            // grows past maxBytes. An oversized chunk aborts the upload, which deletes the temp
            // file.
            if (size + byteCount > maxBytes) {
                abort()
                throw BlobTooLargeException(maxBytes)
            }

            sink.write(bytes, offset, byteCount)
            size += byteCount
            // Completed segments are pushed into the hashing sink now, so a large upload is not
            // held in memory until finish.
            sink.emitCompleteSegments()
        }

        public fun finish(): String {
            check(state == OPEN) { "upload is not open" }
            // The state is set before close; if close throws, store() can still pass its state
            // check while sha256Hex is still null.
            state = FINISHED
            sink.close()

            // The hash can only be read after close, once every buffered byte has gone through the
            // hashing sink.
            return hashing.hash.hex().also { sha256Hex = it }
        }

        public fun abort() {
            // A second abort does nothing. After finish the sink is already closed, so only the
            // temp file is deleted.
            if (state == DONE) return
            if (state == OPEN) runCatching { sink.close() }
            state = DONE
            fileSystem.delete(tmpPath, mustExist = false)
        }

        public suspend fun store(
            owner: PubKey,
            mime: String?,
            claimClass: BlobClaimClass = BlobClaimClass.STANDARD,
        ): StoredBlob {
            check(state == FINISHED) { "finish() must be called before store()" }
            // DONE is set before the write runs, so a failed store cannot be retried on this
            // Upload.
            state = DONE
            return storeFinished(tmpPath, sha256Hex!!, size, owner, mime, claimClass)
        }
    }

    public fun meta(sha256Hex: String): BlobMeta? =
        shaBytes(sha256Hex)?.let { key ->
            store.read { txn -> txn.get(dbs.blobMeta, key) }?.let { value ->
                decodeMetaValue(sha256Hex, value)
            }
        }

    /** Number of distinct blobs in the index. */
    public fun blobCount(): Long =
        store.read { txn ->
            var count = 0L
            txn.forEachFrom(dbs.blobMeta) { _, _ ->
                count++
                true
            }

            count
        }

    /** Opens the blob's content-addressed file, or null if the sha is malformed or the file is missing. */
    public fun openBlob(sha256Hex: String): BlobReader? {
        if (shaBytes(sha256Hex) == null) return null

        val path = pathFor(sha256Hex)
        if (!fileSystem.exists(path)) return null

        return BlobReader(fileSystem.source(path).buffer())
    }

    /**
     * Blobs owned by [owner], newest upload first. [cursorSha256Hex] is the
     * last sha of the previous page.
     *
     * [since]/[until] keep blobs whose owner `uploaded` time (epoch seconds)
     * lies within the inclusive `[since, until]` range.
     */
    public fun list(
        owner: PubKey,
        cursorSha256Hex: String? = null,
        limit: Int = 100,
        since: Long? = null,
        until: Long? = null,
    ): List<OwnedBlob> {
        require(limit > 0) { "limit must be positive" }

        return store.read { txn -> listIn(txn, owner, cursorSha256Hex, limit, since, until) }
    }

    private fun listIn(
        txn: ReadTxn,
        owner: PubKey,
        cursorSha256Hex: String?,
        limit: Int,
        since: Long?,
        until: Long?,
    ): List<OwnedBlob> {
        val result = mutableListOf<OwnedBlob>()

        // Resume at the cursor's own list entry; it is skipped below.
        val cursorKey: ByteArray? =
            if (cursorSha256Hex != null) {
                val cursorSha = shaBytes(cursorSha256Hex) ?: return result
                val cursorOwner = txn.get(dbs.blobOwner, ownerKey(cursorSha, owner)) ?: return result

                // The cursor's list key is rebuilt from the owner row's uploaded time, so a cursor
                // sha this owner no longer owns ends the listing with an empty page.
                listKey(owner, getU64(cursorOwner, 0), cursorSha)
            } else {
                null
            }
        // Without a cursor the scan starts at the bare owner prefix, which sorts before every
        // 72-byte key of that owner.
        val startKey = cursorKey ?: owner.bytes

        txn.forEachFrom(dbs.blobList, startKey) { key, _ ->
            // Stop past the owner's prefix (keys are sorted by prefix).
            if (key.size != LIST_KEY_SIZE || !hasPrefix(key, owner.bytes)) return@forEachFrom false

            // The cursor entry itself was on the previous page.
            if (cursorKey != null && key.contentEquals(cursorKey)) return@forEachFrom true

            // List keys store -1 - uploaded, so larger upload times sort first; undoing the
            // complement here gives back the epoch seconds. Example: uploaded 1000 is stored as
            // -1001, read back as -1 - (-1001) = 1000.
            val uploaded = -1L - getU64(key, 32)
            // Newest-first: rows after `until` are skipped; the first row
            // before `since` ends the scan.
            if (until != null && uploaded > until) return@forEachFrom true
            // Returning false is only correct because keys run newest-first: every later row for
            // this owner is older still.
            if (since != null && uploaded < since) return@forEachFrom false

            val shaBytes = key.copyOfRange(40, LIST_KEY_SIZE)
            // A list row whose meta row is missing is skipped, so a page can hold fewer than limit
            // rows even when more rows follow.
            val metaBytes = txn.get(dbs.blobMeta, shaBytes) ?: return@forEachFrom true

            result.add(OwnedBlob(decodeMetaValue(shaBytes.toHex(), metaBytes), uploaded))

            // Returning false stops the scan once the page holds limit rows.
            result.size < limit
        }

        return result
    }

    /**
     * Blob rows across all owners, paged by [cursorSha256Hex] (the last sha
     * of the previous page).
     */
    public fun listAll(cursorSha256Hex: String? = null, limit: Int = 100): List<BlobExportRow> {
        require(limit > 0) { "limit must be positive" }
        val cursorSha = if (cursorSha256Hex != null) shaBytes(cursorSha256Hex) ?: return emptyList() else null

        return store.read { txn ->
            val out = ArrayList<BlobExportRow>(limit)

            forEachBlobRow(txn, dbs, cursorSha) { row ->
                if (cursorSha256Hex != null && row.sha256Hex == cursorSha256Hex) return@forEachBlobRow true
                out.add(row)
                out.size < limit
            }

            out
        }
    }

    /**
     * [list]'s page plus each blob's full owner set. One read transaction
     * covers both the page and the owner lookups.
     */
    public fun listOwnedWithOwners(
        owner: PubKey,
        cursorSha256Hex: String? = null,
        limit: Int = 100,
    ): List<BlobExportRow> {
        require(limit > 0) { "limit must be positive" }

        return store.read { txn ->
            listIn(txn, owner, cursorSha256Hex, limit, since = null, until = null).map { blob ->
                val sha = checkNotNull(shaBytes(blob.meta.sha256Hex)) { "internal: bad sha in blob_list" }

                BlobExportRow(
                    sha256Hex = blob.meta.sha256Hex,
                    size = blob.meta.size,
                    uploaded = blob.meta.uploaded,
                    mime = blob.meta.mime,
                    owners = ownersOf(txn, dbs, sha),
                )
            }
        }
    }

    /**
     * Storage totals, per-class sealed totals and the top owners by bytes
     * claimed, from one pass over every blob row.
     */
    public fun stats(topN: Int = 20): BlobStats =
        store.read { txn ->
            var blobCount = 0L
            var totalBytes = 0L
            var sealedDocuments = 0L
            var sealedDocumentBytes = 0L
            var sealedMedia = 0L
            var sealedMediaBytes = 0L
            // Per-owner tallies over every claim, whatever its class.
            val tallies = HashMap<String, OwnerTally>()

            forEachBlobRow(txn, dbs) { row ->
                blobCount++
                totalBytes += row.size
                for (owner in row.owners) {
                    val tally = tallies.getOrPut(owner.pubkeyHex) { OwnerTally() }
                    tally.count++
                    tally.bytes += row.size
                    when (owner.claimClass) {
                        BlobClaimClass.SEALED_DOCUMENT -> {
                            sealedDocuments++
                            sealedDocumentBytes += row.size
                        }
                        BlobClaimClass.SEALED_MEDIA -> {
                            sealedMedia++
                            sealedMediaBytes += row.size
                        }
                        BlobClaimClass.STANDARD -> Unit
                    }
                }
                true
            }

            val top =
                tallies.entries
                    .sortedWith(compareByDescending<Map.Entry<String, OwnerTally>> { it.value.bytes }.thenBy { it.key })
                    .take(topN)
                    .map { OwnerUsage(it.key, it.value.count, it.value.bytes) }

            BlobStats(
                count = blobCount,
                bytes = totalBytes,
                owners = tallies.size.toLong(),
                topOwners = top,
                sealedClaims = sealedDocuments,
                sealedBytes = sealedDocumentBytes,
                mediaClaims = sealedMedia,
                mediaBytes = sealedMediaBytes,
            )
        }

    /**
     * Per-owner sealed-document usage: one bounded `blob_list` scan from the
     * owner's prefix, counting only [BlobClaimClass.SEALED_DOCUMENT] claims.
     */
    public fun sealedUsage(owner: PubKey): SealedUsage =
        store.read { txn ->
            var blobs = 0L
            var bytes = 0L
            var lastUploaded = 0L

            txn.forEachFrom(dbs.blobList, owner.bytes) { key, _ ->
                // Stop past the owner's prefix (keys sort by prefix).
                if (key.size != LIST_KEY_SIZE || !hasPrefix(key, owner.bytes)) return@forEachFrom false

                val sha = key.copyOfRange(40, LIST_KEY_SIZE)
                val ownerRow = txn.get(dbs.blobOwner, ownerKey(sha, owner)) ?: return@forEachFrom true
                val claimClass = claimClassOf(ownerRow)
                if (claimClass != BlobClaimClass.SEALED_DOCUMENT) return@forEachFrom true

                val metaBytes = txn.get(dbs.blobMeta, sha) ?: return@forEachFrom true

                blobs++
                bytes += getU64(metaBytes, 0)
                val uploaded = getU64(ownerRow, 0)
                if (uploaded > lastUploaded) lastUploaded = uploaded

                true
            }

            SealedUsage(count = blobs, bytes = bytes, lastUpload = lastUploaded)
        }

    /** Current sealed-document storage total. */
    public suspend fun sealedTotalBytes(): Long {
        if (sealedTotal.value == UNKNOWN) recomputeSealedTotals()
        return sealedTotal.value.coerceAtLeast(0L)
    }

    /** Current sealed-media storage total. */
    public suspend fun mediaTotalBytes(): Long {
        if (mediaTotal.value == UNKNOWN) recomputeSealedTotals()
        return mediaTotal.value.coerceAtLeast(0L)
    }

    /**
     * (Re)computes both running totals from one full owner-table scan
     * through the writer; also called lazily on first use.
     */
    public suspend fun recomputeSealedTotals() {
        val result =
            store.execute { txn ->
                var sealedSum = 0L
                var mediaSum = 0L

                txn.forEachFrom(dbs.blobOwner) { key, value ->
                    if (key.size == 64) {
                        val claimClass = claimClassOf(value)

                        // Both sealed classes are summed here; SEALED_MEDIA goes to mediaSum
                        // through the else branch.
                        if (claimClass != BlobClaimClass.STANDARD) {
                            val sha = key.copyOfRange(0, 32)
                            val metaValue = txn.get(dbs.blobMeta, sha)
                            val size = if (metaValue != null) getU64(metaValue, 0) else 0L

                            if (claimClass == BlobClaimClass.SEALED_DOCUMENT) sealedSum += size
                            else mediaSum += size
                        }
                    }
                    true
                }

                // The totals are set inside the writer transaction, so no claim write can land
                // between the scan and the assignment.
                sealedTotal.value = sealedSum
                mediaTotal.value = mediaSum
            }

        if (result is WriteResult.Failed) throw result.cause
    }

    private fun adjustTotal(
        claimClass: BlobClaimClass,
        delta: Long,
    ) {
        val counter: AtomicLong = when (claimClass) {
            BlobClaimClass.STANDARD -> return
            BlobClaimClass.SEALED_DOCUMENT -> sealedTotal
            BlobClaimClass.SEALED_MEDIA -> mediaTotal
        }

        val current = counter.value
        // While a total is UNKNOWN, deltas are dropped; the first recompute reads the owner table
        // and so already reflects them. Results are clamped at zero.
        if (current != UNKNOWN) counter.value = (current + delta).coerceAtLeast(0L)
    }

    /**
     * Drops media claims uploaded before [cutoffSeconds]. Deletions reuse
     * [removeClaimIn], so the running total and file side stay consistent;
     * files are removed after the commit, and a crash between the two is
     * covered by `gcOrphans` (dropped rows strand files with no claims).
     * Returns the number of claims dropped.
     */
    public suspend fun reapExpiredMedia(cutoffSeconds: Long): Int {
        // Snapshot candidates from a transaction-consistent view: one full
        // owner-table scan.
        val culprits =
            store.read { txn ->
                val found = ArrayList<ByteArray>()

                txn.forEachFrom(dbs.blobOwner) { key, value ->
                    if (key.size == 64 &&
                        claimClassOf(value) == BlobClaimClass.SEALED_MEDIA &&
                        getU64(value, 0) < cutoffSeconds
                    ) {
                        found.add(key)
                    }
                    true
                }

                found
            }

        if (culprits.isEmpty()) return 0

        var dropped = 0
        val orphanRemovals = mutableListOf<String>()

        val result =
            store.execute { txn ->
                for (key in culprits) {
                    val sha = key.copyOfRange(0, 32)
                    val owner = PubKey(key.copyOfRange(32, 64))
                    // Re-check under the writer: an owner may have renewed
                    // the claim since the snapshot.
                    val current = txn.get(dbs.blobOwner, key) ?: continue
                    if (claimClassOf(current) != BlobClaimClass.SEALED_MEDIA) continue
                    if (getU64(current, 0) >= cutoffSeconds) continue

                    val shaHex = sha.toHex()

                    when (removeClaimIn(txn, sha, shaHex, owner)) {
                        null -> Unit
                        false -> dropped++
                        true -> {
                            dropped++
                            orphanRemovals.add(shaHex)
                        }
                    }
                }
            }

        if (result is WriteResult.Failed) throw result.cause

        // File side after commit — same policy as [delete].
        for (shaHex in orphanRemovals) {
            fileSystem.delete(pathFor(shaHex), mustExist = false)
        }

        return dropped
    }

    /**
     * Drops `sealed_document` ownership of owners whose NEWEST such claim
     * predates [cutoffSeconds]: one owner-row scan groups every sealed
     * document claim per owner in memory, then each idle group's claims go
     * through [removeClaimIn] under the writer (re-checked per claim).
     * Returns the number of claims dropped.
     */
    public suspend fun reapIdleSealed(cutoffSeconds: Long): Int {
        // Snapshot: one owner-table scan grouping sealed document claims per
        // owner. Keys are `[sha(32) | owner_pubkey(32)]`.
        val byOwner = store.read { txn ->
            val groups = HashMap<String, KeyTally>()

            txn.forEachFrom(dbs.blobOwner) { key, value ->
                if (key.size == 64 &&
                    claimClassOf(value) == BlobClaimClass.SEALED_DOCUMENT
                ) {
                    val ownerHex = key.copyOfRange(32, 64).toHex()
                    val tally = groups.getOrPut(ownerHex) { KeyTally() }
                    val uploaded = getU64(value, 0)
                    if (uploaded > tally.newest) tally.newest = uploaded
                    tally.shas.add(key.copyOfRange(0, 32))
                }
                true
            }

            groups
        }

        // An owner counts as idle only when their newest sealed-document claim predates the
        // cutoff; a single recent claim keeps all of them.
        val idleGroups = byOwner.filterValues { it.newest < cutoffSeconds }
        if (idleGroups.isEmpty()) return 0

        var dropped = 0
        val orphans = mutableListOf<String>()

        val result =
            store.execute { txn ->
                for ((ownerHex, group) in idleGroups) {
                    val owner = PubKey(ownerHex.hexToBytesStrict() ?: continue)

                    for (sha in group.shas) {
                        val shaHex = sha.toHex()
                        // Re-check under the writer: a renewal since the
                        // snapshot must protect the claim.
                        val current = txn.get(dbs.blobOwner, ownerKey(sha, owner)) ?: continue
                        if (claimClassOf(current) != BlobClaimClass.SEALED_DOCUMENT) continue
                        if (getU64(current, 0) >= cutoffSeconds) continue

                        when (removeClaimIn(txn, sha, shaHex, owner)) {
                            null -> Unit
                            false -> dropped++
                            true -> {
                                dropped++
                                orphans.add(shaHex)
                            }
                        }
                    }
                }
            }

        if (result is WriteResult.Failed) throw result.cause

        for (shaHex in orphans) {
            fileSystem.delete(pathFor(shaHex), mustExist = false)
        }

        return dropped
    }

    /**
     * Removes [owner]'s ownership of [sha256Hex]. When the last claim goes,
     * the metadata row leaves in the same WriteTxn and the file is deleted
     * after the commit. Returns false if [owner] did not own the blob.
     */
    public suspend fun delete(sha256Hex: String, owner: PubKey): Boolean {
        val shaBytes = shaBytes(sha256Hex) ?: return false
        var removed: Boolean? = null

        val result =
            store.execute { txn ->
                removed = removeClaimIn(txn, shaBytes, sha256Hex, owner)
            }

        if (result is WriteResult.Failed) throw result.cause

        // File side of the state transition, after commit; deleting a
        // missing path is a no-op.
        if (removed == true) fileSystem.delete(pathFor(sha256Hex), mustExist = false)

        // null means the owner held no claim; false still counts as a successful removal.
        return removed != null
    }

    /**
     * Admin purge: removes the blob and **every** owner's ownership
     * regardless of who requested deletion; the file is removed after the
     * commit. Distinct from [delete] (which only drops the requesting
     * owner's claim). Returns false if no such blob exists.
     */
    public suspend fun purge(sha256Hex: String): Boolean {
        val shaBytes = shaBytes(sha256Hex) ?: return false
        var existed = false

        val result =
            store.execute { txn ->
                val metaBytes = txn.get(dbs.blobMeta, shaBytes) ?: return@execute
                existed = true

                val size = getU64(metaBytes, 0)

                // Remove every owner's rows for this sha.
                for (ownership in ownersOf(txn, dbs, shaBytes)) {
                    val ownerBytes = ownership.pubkeyHex.hexToBytesStrict() ?: continue
                    val owner = PubKey(ownerBytes)

                    txn.delete(dbs.blobOwner, ownerKey(shaBytes, owner))
                    txn.delete(dbs.blobList, listKey(owner, ownership.uploaded, shaBytes))
                    adjustTotal(ownership.claimClass, -size)
                }

                txn.delete(dbs.blobMeta, shaBytes)
            }

        if (result is WriteResult.Failed) throw result.cause

        // File side after commit.
        if (existed) fileSystem.delete(pathFor(sha256Hex), mustExist = false)

        return existed
    }

    /**
     * User erasure: drops every blob claim by [owner] in one writer tx.
     * Returns how many claims were removed. Mirrors [purge], but for one
     * owner rather than every owner.
     */
    public suspend fun deleteAllForOwner(owner: PubKey): Int {
        var removed = 0
        val deadShas = mutableListOf<String>()

        val result =
            store.execute { txn ->
                // Collect the shas under this owner's `blob_list` prefix first
                // (no delete-while-iterate); the sha sits at 40 until 72.
                val shas = mutableListOf<ByteArray>()

                txn.forEachFrom(dbs.blobList, owner.bytes) { key, _ ->
                    if (key.size != LIST_KEY_SIZE || !hasPrefix(key, owner.bytes)) return@forEachFrom false

                    shas.add(key.copyOfRange(40, LIST_KEY_SIZE))

                    true
                }

                for (sha in shas) {
                    val shaHex = sha.toHex()
                    when (removeClaimIn(txn, sha, shaHex, owner)) {
                        null -> Unit
                        false -> removed++
                        true -> {
                            removed++
                            deadShas.add(shaHex)
                        }
                    }
                }
            }

        if (result is WriteResult.Failed) throw result.cause

        // File side after commit — same policy as [delete].
        for (shaHex in deadShas) {
            fileSystem.delete(pathFor(shaHex), mustExist = false)
        }

        return removed
    }

    /**
     * Removes one ownership triple in the current WriteTxn, decrementing
     * `ownerCount` or deleting the `blob_meta` row for the last claim.
     * Returns null if [owner] never owned [shaBytes]; otherwise whether a
     * last claim was dropped — callers delete the content-addressed file
     * after commit.
     */
    private fun removeClaimIn(txn: WriteTxn, shaBytes: ByteArray, sha256Hex: String, owner: PubKey): Boolean? {
        val ownedKey = ownerKey(shaBytes, owner)
        val ownerRow = txn.get(dbs.blobOwner, ownedKey) ?: return null

        txn.delete(dbs.blobOwner, ownedKey)
        txn.delete(dbs.blobList, listKey(owner, getU64(ownerRow, 0), shaBytes))

        // With no meta row the claim rows are still removed, but no total is adjusted and false
        // means the file is kept.
        val metaBytes = txn.get(dbs.blobMeta, shaBytes) ?: return false
        val meta = decodeMetaValue(sha256Hex, metaBytes)
        adjustTotal(claimClassOf(ownerRow), -meta.size)

        // ownerCount of 1 or less means this was the last claim; the meta row goes and the caller
        // deletes the file after the commit.
        if (meta.ownerCount <= 1) {
            txn.delete(dbs.blobMeta, shaBytes)

            return true
        }

        txn.put(
            dbs.blobMeta,
            shaBytes,
            encodeMetaValue(
                BlobMeta(
                    sha256Hex = meta.sha256Hex,
                    size = meta.size,
                    uploaded = meta.uploaded,
                    ownerCount = meta.ownerCount - 1,
                    mime = meta.mime,
                ),
            ),
        )

        return false
    }

    /**
     * Removes files older than [graceMillis]: stale upload temp files in
     * `tmp/`, and orphaned content-addressed files no `blob_meta` row
     * references (e.g. uploads whose `store()` commit failed after the move).
     *
     * The grace window protects in-flight uploads and `store()` calls, which
     * rename the file before committing the metadata row. Returns the count
     * removed.
     */
    @Suppress("NestedBlockDepth")
    public fun gcOrphans(graceMillis: Long = DEFAULT_GC_GRACE_MILLIS): Int {
        if (!fileSystem.exists(root)) return 0

        val now = nowMillis()
        var removed = 0

        for (path in fileSystem.listRecursively(root)) {
            val metadata = fileSystem.metadataOrNull(path) ?: continue
            if (metadata.isDirectory) continue

            val lastModified = metadata.lastModifiedAtMillis ?: continue
            // Files newer than the grace window are skipped; an in-flight store() renames its file
            // before it commits the meta row.
            if (now - lastModified < graceMillis) continue

            if (path.parent == tmpDir) {
                // Stale upload temp file.
                fileSystem.delete(path, mustExist = false)
                removed++

                continue
            }

            // Non-sha file names outside tmp are never deleted.
            val shaBytes = shaBytes(path.name) ?: continue
            // Each file gets its own read transaction, so the check sees commits made during the
            // walk.
            val referenced = store.read { txn -> txn.get(dbs.blobMeta, shaBytes) != null }
            if (!referenced) {
                fileSystem.delete(path, mustExist = false)
                removed++
            }
        }

        return removed
    }

    /**
     * The length is checked so that only a full 32-byte digest is accepted.
     */
    private fun shaBytes(sha256Hex: String): ByteArray? =
        if (sha256Hex.length == 64) sha256Hex.hexToBytesStrict() else null

    private fun pathFor(sha256Hex: String): Path = root / sha256Hex.substring(0, 2) / sha256Hex.substring(2, 4) / sha256Hex

    /** Absolute content-addressed path of the blob's file. */
    public fun blobFilePath(sha256Hex: String): String = pathFor(sha256Hex).toString()

    /** Moves the finished upload into its content-addressed home and commits
     *  metadata + ownership in one transaction. */
    @Suppress("LongParameterList")
    private suspend fun storeFinished(
        tmpPath: Path,
        sha256Hex: String,
        size: Long,
        owner: PubKey,
        mime: String?,
        claimClass: BlobClaimClass,
    ): StoredBlob {
        val shaBytes = shaBytes(sha256Hex) ?: error("internal: bad sha256 hex '$sha256Hex'")
        val filePath = pathFor(sha256Hex)

        // Move before the transaction opens: content addressing makes this
        // idempotent; a file left by a failed commit is collected by gcOrphans.
        filePath.parent?.let(fileSystem::createDirectories)

        // Re-uploading identical bytes replaces an existing file with the
        // fresh temp copy, so gcOrphans's grace window covers it too.
        fileSystem.atomicMove(tmpPath, filePath)

        // Upload times are stored in epoch seconds, the unit that since, until and the reap
        // cutoffs compare against.
        val uploaded = nowMillis() / 1000L
        // A null or blank mime is stored as application/octet-stream.
        val resolvedMime = mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"

        var wasNew = false
        var resolvedMeta: BlobMeta? = null
        var ownerUploaded = uploaded

        val writeResult =
            store.execute { txn ->
                val ownedKey = ownerKey(shaBytes, owner)

                val meta = txn.get(dbs.blobMeta, shaBytes)

                if (meta == null) {
                    // First time this blob is seen.
                    wasNew = true
                    val created = BlobMeta(sha256Hex, size, uploaded, 1, resolvedMime)
                    txn.put(dbs.blobMeta, shaBytes, encodeMetaValue(created))
                    txn.put(dbs.blobOwner, ownedKey, ownerValue(uploaded, claimClass))
                    txn.put(dbs.blobList, listKey(owner, uploaded, shaBytes), EMPTY)

                    ownerUploaded = uploaded
                    adjustTotal(claimClass, size)
                    resolvedMeta = created

                    return@execute
                }

                var current = decodeMetaValue(sha256Hex, meta)
                val existingOwner = txn.get(dbs.blobOwner, ownedKey)

                if (existingOwner == null) {
                    // A new owner of a known blob bumps ownerCount; the blob's size, first-upload
                    // time and mime stay as first stored.
                    current = BlobMeta(current.sha256Hex, current.size, current.uploaded, current.ownerCount + 1, current.mime)
                    txn.put(dbs.blobMeta, shaBytes, encodeMetaValue(current))
                    txn.put(dbs.blobOwner, ownedKey, ownerValue(uploaded, claimClass))
                    txn.put(dbs.blobList, listKey(owner, uploaded, shaBytes), EMPTY)

                    ownerUploaded = uploaded
                    adjustTotal(claimClass, current.size)
                } else {
                    // Re-upload by the same owner: rows stay as they are and
                    // the original upload time is reported.
                    ownerUploaded = getU64(existingOwner, 0)
                }

                resolvedMeta = current
            }

        if (writeResult is WriteResult.Failed) throw writeResult.cause

        return StoredBlob(resolvedMeta!!, wasNew, ownerUploaded)
    }

    private class OwnerTally(
        var count: Long = 0L,
        var bytes: Long = 0L,
    )

    private class KeyTally(
        var newest: Long = 0L,
        val shas: ArrayList<ByteArray> = ArrayList(),
    )

    public companion object {
        public const val DEFAULT_GC_GRACE_MILLIS: Long = 3_600_000L

        private const val OPEN = 0
        private const val FINISHED = 1
        private const val DONE = 2

        /** Running-total sentinel: not yet derived by a scan this process. */
        private const val UNKNOWN = -1L

        // owner(32) + complemented uploaded(8) + sha(32) — newest first.
        private const val LIST_KEY_SIZE = 72

        private val EMPTY: ByteArray = ByteArray(0)

        // Owner row: uploaded(8), plus the class code in byte 8 for
        // non-STANDARD claims.
        internal fun ownerValue(uploaded: Long, claimClass: BlobClaimClass): ByteArray {
            val out = ByteArray(if (claimClass == BlobClaimClass.STANDARD) 8 else 9)
            putU64(out, 0, uploaded.toULong())
            if (claimClass != BlobClaimClass.STANDARD) out[8] = claimClass.code
            return out
        }

        // An 8-byte row or an unknown code reads as STANDARD.
        internal fun claimClassOf(ownerRow: ByteArray): BlobClaimClass {
            // Treating a short row as STANDARD keeps 8-byte rows readable; unknown codes also fall
            // back to STANDARD.
            if (ownerRow.size <= 8) return BlobClaimClass.STANDARD
            val code = ownerRow[8]
            return BlobClaimClass.entries.firstOrNull { it.code == code } ?: BlobClaimClass.STANDARD
        }

        // `blob_owner` key: sha(32) + owner(32).
        internal fun ownerKey(sha: ByteArray, owner: PubKey): ByteArray {
            val out = ByteArray(64)
            sha.copyInto(out, 0)
            owner.bytes.copyInto(out, 32)
            return out
        }

        internal fun listKey(owner: PubKey, uploaded: Long, sha: ByteArray): ByteArray {
            val out = ByteArray(LIST_KEY_SIZE)
            owner.bytes.copyInto(out, 0)
            // Storing -1 - uploaded (the bitwise complement) makes the unsigned big-endian key
            // order newest-first within one owner's prefix. Uploads at 100 and 200 store as -101
            // and -201; -201 as unsigned is the smaller value, so 200 lists first.
            putU64(out, 32, (-1L - uploaded).toULong())
            sha.copyInto(out, 40)
            return out
        }

        private fun hasPrefix(key: ByteArray, prefix: ByteArray): Boolean {
            if (key.size < prefix.size) return false
            for (i in prefix.indices) {
                if (key[i] != prefix[i]) return false
            }
            return true
        }

        // `blob_meta` value: size(8) + uploaded(8) + ownerCount(4) + UTF-8 mime.
        internal fun encodeMetaValue(m: BlobMeta): ByteArray {
            val mimeBytes = m.mime.encodeToByteArray()
            val out = ByteArray(mimeBytes.size + 20)
            putU64(out, 0, m.size.toULong())
            putU64(out, 8, m.uploaded.toULong())
            putU32(out, 16, m.ownerCount)
            mimeBytes.copyInto(out, 20)
            return out
        }

        internal fun decodeMetaValue(sha256Hex: String, value: ByteArray): BlobMeta =
            BlobMeta(
                sha256Hex,
                getU64(value, 0),
                getU64(value, 8),
                getU32(value, 16),
                if (value.size > 20) value.decodeToString(startIndex = 20) else "application/octet-stream",
            )
    }
}
