/*
 * Restores a portable archive into an empty staging directory. It reads and checks the manifest,
 * then opens a Store whose maintainers reach the WoT and group sub-databases through holders that
 * are filled right after opening. Each later archive entry is dispatched by name. Line-based
 * sections are decoded one line at a time and written in transactions of up to BATCH rows, while
 * events go through store.enqueueEvent with at most EVENT_WINDOW pending results. Every handler
 * adds counts and warnings to one shared RestoreReport, and the store is closed whether the
 * restore succeeds or throws.
 */
package tools.relay.newlay.server.backup

import kotlinx.coroutines.Deferred
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.server.AclPersistenceLmdb
import tools.relay.newlay.server.currentWallclockMillis
import tools.relay.newlay.store.BackupFiles
import tools.relay.newlay.store.SearchConfig
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.blob.BlobDatabases
import tools.relay.newlay.store.blob.BlobFileRestorer
import tools.relay.newlay.store.blob.restoreBlobRow
import tools.relay.newlay.store.delIdsKey
import tools.relay.newlay.store.group.GroupDatabases
import tools.relay.newlay.store.group.GroupInviteCodec
import tools.relay.newlay.store.group.GroupInviteKeys
import tools.relay.newlay.store.group.GroupInviteRecord
import tools.relay.newlay.store.group.groupMaintainers
import tools.relay.newlay.wot.WotDatabases
import tools.relay.newlay.wot.wotMaintainers

/**
 * Importer for portable archives. It replays the archived events through the
 * store write path into a fresh staging store, and restores tombstones, the ACL,
 * group invites, blob rows and blob files from their own archive entries.
 *
 * Every entry after the manifest is streamed; the events section is ingested in
 * bounded windows of in-flight writes.
 */
object PortableRestorer {
    /**
     * Upper bound on decoded rows per write transaction in the tombstone, invite and blob-row
     * handlers; each full batch becomes one store.execute call.
     */
    private const val BATCH = 1000
    /**
     * Pending-write limit for event replay; once this many Deferred results are queued, the oldest
     * is awaited before the next line is read.
     */
    private const val EVENT_WINDOW = 512

    /**
     * [stagingDataDir] MUST be empty — the restored store is built there; blob
     * files land in `stagingDataDir/blobs`. An event that [verifier] rejects is
     * counted as malformed. `null` ⇒ skip verification entirely.
     */
    suspend fun restore(
        reader: BackupReader,
        stagingDataDir: String,
        mapSizeBytes: Long,
        searchConfig: SearchConfig = SearchConfig(),
        verifier: ((Event) -> Boolean)? = null,
        onProgress: (phase: String, done: Long, total: Long) -> Unit = NO_PROGRESS,
    ): RestoreReport {
        // A null from the very first nextEntry means the archive holds no entries at all.
        val first = reader.nextEntry() ?: throw BackupFormatException("empty archive")
        // The manifest must come first because its kind decides whether this importer applies, and
        // its counts serve as progress totals.
        if (first != "manifest.json") {
            throw BackupFormatException(
                "first entry is '$first' — not a newlay backup (manifest.json must come first)"
            )
        }
        val manifest = BackupManifest.decode(reader.readEntryText())
        // Any non-portable kind is rejected before the staging directory is checked or a store is
        // opened, so nothing is created for the wrong archive type.
        if (manifest.kind != "portable") {
            throw BackupFormatException("archive kind is '${manifest.kind}' — restore it with the raw mode")
        }
        // Because this check runs after the manifest checks, a wrong archive fails with
        // BackupFormatException even when staging is not empty; this one fails with
        // IllegalArgumentException from require.
        require(BackupFiles.listNames(stagingDataDir).isEmpty()) {
            "staging directory '$stagingDataDir' is not empty"
        }
        val report = RestoreReport()

        // The maintainers read the sub-databases through late-bound holders,
        // which are set right after the store opens.
        var wotRef: WotDatabases? = null
        var groupRef: GroupDatabases? = null
        // The trailing slash is trimmed so that "dir/" and "dir" open the same path; the blob
        // directory below is built the same way.
        val store = Store.open(
            path = stagingDataDir.trimEnd('/'),
            mapSizeBytes = mapSizeBytes,
            maintainers = { _ ->
                wotMaintainers { checkNotNull(wotRef) { "WotDatabases not bound" } } +
                    groupMaintainers({ checkNotNull(groupRef) { "GroupDatabases not bound" } }, {
                        // Supplies the current wall-clock time in whole seconds, truncated by
                        // integer division, e.g. 12345 ms becomes 12.
                        currentWallclockMillis() / 1000
                    })
            },
            searchConfig = searchConfig,
        )
        // The finally block closes the store on every exit path, including a format error in the
        // middle of the archive; a report is returned only on success.
        try {
            // The holders are bound before any entry is read, so maintainers that run during later
            // writes find them set; a write before this point would fail checkNotNull with "not
            // bound".
            wotRef = WotDatabases(store.env)
            groupRef = GroupDatabases(store.env)
            // A non-null local copy is taken because groupRef is a captured var and cannot be
            // smart-cast.
            val groups = checkNotNull(groupRef)
            val blobDbs = BlobDatabases(store.env)
            val acl = AclPersistenceLmdb(store)
            val blobRestorer = BlobFileRestorer("${stagingDataDir.trimEnd('/')}/blobs")

            while (true) {
                // Entries after the manifest may arrive in any order, and each name runs its
                // handler when it appears. The config entries are only kept as text in the report,
                // not applied.
                when (val entry = reader.nextEntry() ?: break) {
                    "config/newlay.toml" -> report.configText = reader.readEntryText()
                    "config/identity.key" -> report.identityKeyText = reader.readEntryText()
                    "state/tombstones.ndjson" -> restoreTombstones(reader, store, manifest, report, onProgress)
                    "state/acl.json" -> {
                        // Unlike the line-based sections, which skip bad lines, an undecodable ACL
                        // entry aborts the whole restore.
                        val dto = try {
                            backupJson.decodeFromString(AclDumpDto.serializer(), reader.readEntryText())
                        } catch (e: Exception) {
                            throw BackupFormatException("undecodable state/acl.json: ${e.message}")
                        }
                        // Conversion may add its own warnings to the shared warning list before
                        // the mutations are applied.
                        val muts = dto.toMutations(report.warnings)
                        acl.apply(muts)
                        report.aclMutations += muts.size
                    }
                    "state/group_invites.ndjson" -> restoreInvites(reader, store, groups, report)
                    "state/blobs.ndjson" -> restoreBlobRows(reader, store, blobDbs, report)
                    "events.ndjson" -> restoreEvents(reader, store, manifest, verifier, report, onProgress)
                    else -> when {
                        entry.startsWith("blobs/") -> {
                            val sha = entry.removePrefix("blobs/")
                            // A valid name is exactly 64 characters that decode strictly as hex,
                            // i.e. a 32-byte digest.
                            val hex64 = sha.length == 64 && sha.hexToBytesStrict() != null
                            if (!hex64) {
                                report.warnings.add("skipped blob entry with bad name '$entry'")
                            } else if (blobRestorer.restore(sha) { buf -> reader.read(buf) }) {
                                report.blobFiles++
                            } else {
                                report.blobShaMismatches++
                                report.warnings.add("blob $sha: content hash mismatch — file dropped")
                            }
                        }
                        else -> report.warnings.add("skipped unknown archive entry '$entry'")
                    }
                }
            }
            // Returning inside try still runs the finally block, so the store is closed before the
            // caller receives the report.
            return report
        } finally {
            store.close()
        }
    }

    /** Drains tombstones.ndjson in [BATCH] chunks, one write txn each. */
    private suspend fun restoreTombstones(
        reader: BackupReader,
        store: Store,
        manifest: BackupManifest,
        report: RestoreReport,
        onProgress: (String, Long, Long) -> Unit,
    ) {
        val lines = EntryLineReader(reader)
        val batch = ArrayList<TombstoneDto>(BATCH)

        suspend fun flush() {
            if (batch.isEmpty()) return
            // The transaction iterates its own copy, so the shared batch list can be cleared and
            // refilled independently of the write.
            val rows = ArrayList<TombstoneDto>(batch)
            batch.clear()
            store.execute { txn ->
                for (dto in rows) when (dto.t) {
                    "" -> {
                        val pub = dto.pubkey?.hexToBytesStrict()?.takeIf { it.size == 32 }
                        val id = dto.id?.hexToBytesStrict()?.takeIf { it.size == 32 }
                        val evid = dto.delEvent?.hexToBytesStrict()?.takeIf { it.size == 32 }
                        if (pub == null || id == null || evid == null) {
                            report.warnings.add("skipped malformed id-tombstone row")
                        } else {
                            // Value layout: bytes 0–31 hold the deleting event id and bytes 32–39
                            // hold delAt as a big-endian u64, so delAt = 1 ends in 0x01.
                            val v = ByteArray(40)
                            evid.copyInto(v)
                            writeU64BE(v, 32, dto.delAt)
                            txn.put(store.dbs.delIds, delIdsKey(PubKey(pub), EventId(id)), v)
                            report.tombstones++
                        }
                    }
                    "addr" -> {
                        // An addr tombstone's key is stored as the raw decoded bytes, which must
                        // be at least 34 long; the value is just the 8-byte big-endian delAt.
                        val key = dto.key?.hexToBytesStrict()?.takeIf { it.size >= 34 }
                        if (key == null) {
                            report.warnings.add("skipped malformed addr-tombstone row")
                        } else {
                            val v = ByteArray(8)
                            writeU64BE(v, 0, dto.delAt)
                            txn.put(store.dbs.delAddr, key, v)
                            report.tombstones++
                        }
                    }
                    else -> report.warnings.add("skipped tombstone row with unknown type '${dto.t}'")
                }
            }
        }

        while (true) {
            val line = lines.readLine() ?: break
            // Blank lines and undecodable lines are skipped here, while decoded rows with bad
            // fields are only rejected inside flush.
            if (line.isBlank()) continue
            val dto = try {
                backupJson.decodeFromString(TombstoneDto.serializer(), line)
            } catch (_: Exception) {
                report.warnings.add("skipped undecodable tombstone line")
                continue
            }
            batch.add(dto)
            // With 2500 valid rows, the transactions hold 1000, 1000 and then 500 rows, the last
            // from the final flush.
            if (batch.size >= BATCH) flush()
        }
        flush()
        // Progress is reported once, counting only rows actually written, so it can fall short of
        // the manifest total.
        onProgress("tombstones", report.tombstones, manifest.tombstoneCount)
    }

    /** Drains group_invites.ndjson in [BATCH] chunks, one write txn each. */
    private suspend fun restoreInvites(
        reader: BackupReader,
        store: Store,
        groups: GroupDatabases,
        report: RestoreReport,
    ) {
        val lines = EntryLineReader(reader)
        val batch = ArrayList<GroupInviteDto>(BATCH)

        suspend fun flush() {
            if (batch.isEmpty()) return
            val rows = ArrayList<GroupInviteDto>(batch)
            batch.clear()
            store.execute { txn ->
                for (dto in rows) {
                    // Invite rows get no field checks here; the key comes from group and code, and
                    // the value encodes expiresAt and usesRemaining.
                    txn.put(
                        groups.groupInvite,
                        GroupInviteKeys.key(dto.group, dto.code),
                        GroupInviteCodec.encode(GroupInviteRecord(dto.expiresAt, dto.usesRemaining)),
                    )
                    report.invites++
                }
            }
        }

        while (true) {
            val line = lines.readLine() ?: break
            if (line.isBlank()) continue
            val dto = try {
                backupJson.decodeFromString(GroupInviteDto.serializer(), line)
            } catch (_: Exception) {
                report.warnings.add("skipped undecodable group-invite line")
                continue
            }
            batch.add(dto)
            if (batch.size >= BATCH) flush()
        }
        flush()
    }

    /**
     * Drains blobs.ndjson in [BATCH] chunks, one write txn each, routing each row
     * through [restoreBlobRow]; a row it rejects is a warning, not a crash.
     */
    private suspend fun restoreBlobRows(
        reader: BackupReader,
        store: Store,
        blobDbs: BlobDatabases,
        report: RestoreReport,
    ) {
        val lines = EntryLineReader(reader)
        val batch = ArrayList<BlobRowDto>(BATCH)

        suspend fun flush() {
            if (batch.isEmpty()) return
            val rows = ArrayList<BlobRowDto>(batch)
            batch.clear()
            store.execute { txn ->
                for (dto in rows) {
                    // Only IllegalArgumentException from toRow or restoreBlobRow becomes a
                    // warning; any other exception escapes the transaction and ends the restore.
                    try {
                        restoreBlobRow(txn, blobDbs, dto.toRow())
                        report.blobRows++
                    } catch (e: IllegalArgumentException) {
                        report.warnings.add("skipped bad blob row ${dto.sha}: ${e.message}")
                    }
                }
            }
        }

        while (true) {
            val line = lines.readLine() ?: break
            if (line.isBlank()) continue
            val dto = try {
                backupJson.decodeFromString(BlobRowDto.serializer(), line)
            } catch (_: Exception) {
                report.warnings.add("skipped undecodable blob row line")
                continue
            }
            batch.add(dto)
            if (batch.size >= BATCH) flush()
        }
        flush()
    }

    /**
     * Replays [EventCodec]-encoded archived events through the store write path,
     * keeping at most [EVENT_WINDOW] writes in flight. Blank lines are skipped;
     * every other line counts toward progress.
     */
    private suspend fun restoreEvents(
        reader: BackupReader,
        store: Store,
        manifest: BackupManifest,
        verifier: ((Event) -> Boolean)?,
        report: RestoreReport,
        onProgress: (String, Long, Long) -> Unit,
    ) {
        val lines = EntryLineReader(reader)
        val inFlight = ArrayDeque<Deferred<WriteResult>>(EVENT_WINDOW)
        // Each completed write result increments one counter; Ephemeral increments none, and any
        // result not listed becomes a warning.
        fun tally(result: WriteResult) = when (result) {
            WriteResult.Stored -> report.stored++
            WriteResult.Duplicate -> report.duplicates++
            WriteResult.Superseded -> report.superseded++
            WriteResult.Deleted -> report.deleted++
            WriteResult.Expired -> report.expired++
            WriteResult.Ephemeral -> { /* not stored; no warning */ }
            else -> report.warnings.add("unexpected write result during replay: $result")
        }
        suspend fun ingest(ev: Event) {
            // A verifier rejection counts as malformed, and the event is never enqueued.
            if (verifier != null && !verifier(ev)) {
                report.malformed++
                return
            }
            inFlight.addLast(store.enqueueEvent(ev))
            // Results are awaited oldest first. On the 512th enqueue the first Deferred is
            // awaited, so at most 512 writes are ever pending.
            if (inFlight.size >= EVENT_WINDOW) tally(inFlight.removeFirst().await())
        }

        var processed = 0L
        while (true) {
            val line = lines.readLine() ?: break
            if (line.isBlank()) continue
            // Both Malformed and IdMismatch count as malformed, and neither is enqueued.
            when (val r = EventCodec.parse(line)) {
                is ParseResult.Ok -> ingest(r.event)
                is ParseResult.Malformed, is ParseResult.IdMismatch -> report.malformed++
            }
            // Every non-blank line counts, including malformed and rejected ones, so processed can
            // exceed the stored count.
            processed++
            if (processed % 1_000L == 0L) onProgress("events", processed, manifest.eventCount)
        }
        // The remaining pending writes are drained before the final progress call, so the report's
        // counters are complete on return.
        while (inFlight.isNotEmpty()) tally(inFlight.removeFirst().await())
        // The final call fires even when the count is not a multiple of 1000; 2500 lines report at
        // 1000, 2000 and 2500.
        onProgress("events", processed, manifest.eventCount)
    }
}
