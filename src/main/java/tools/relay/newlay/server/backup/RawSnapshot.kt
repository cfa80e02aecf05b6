/*
 * Writes and reads raw-mode backup archives, where the store's database travels as one compacted
 * snapshot file instead of being replayed event by event. export counts events, tombstones and
 * blob rows in a single read transaction, writes the manifest and the optional config and
 * identity-key texts, streams the snapshot, then hands the collected blob list to writeBlobFiles.
 * restore needs manifest.json as the first entry with kind "raw", then routes each following entry
 * by its path into an empty staging directory while filling a RestoreReport.
 */
package tools.relay.newlay.server.backup

import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.server.currentWallclockMillis
import tools.relay.newlay.store.BackupFiles
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.blob.BlobDatabases
import tools.relay.newlay.store.blob.BlobFileRestorer
import tools.relay.newlay.store.blob.forEachBlobRow

object RawSnapshot {

    /**
     * Write a raw-mode archive to [out].
     */
    fun export(
        store: Store,
        blobDbs: BlobDatabases?,
        blobDir: String?,
        configText: String?,
        identityKeyText: String?,
        tempDir: String,
        platform: String,
        out: BackupWriter,
        onProgress: (phase: String, done: Long, total: Long) -> Unit = NO_PROGRESS,
    ): BackupManifest {
        // Pass 1 — cheap manifest counts + the blob file list, one read txn.
        var stored = 0L
        var tombstones = 0L
        // These pairs feed both the manifest's blob count and byte total and the later
        // writeBlobFiles call, so the files written match the rows counted.
        val blobs = ArrayList<Pair<String, Long>>() /* sha256hex → size */
        var blobBytes = 0L
        // A single read transaction keeps the event, tombstone and blob counts taken from the same
        // view of the store.
        store.read { txn ->
            stored = txn.entryCount(store.dbs.events)
            // Tombstones are summed across both deletion tables, the one keyed by id and the one
            // keyed by address.
            tombstones = txn.entryCount(store.dbs.delIds) +
                txn.entryCount(store.dbs.delAddr)
            blobDbs?.let { b ->
                forEachBlobRow(txn, b) { row ->
                    blobs.add(row.sha256Hex to row.size)
                    blobBytes += row.size
                    true
                }
            }
        }
        // createdAtEpochSec truncates milliseconds, for example 1,700,000,000,999 ms becomes
        // 1,700,000,000 s; hasConfig and hasIdentityKey mirror whether the two optional text
        // entries below get written.
        val manifest = BackupManifest(
            kind = "raw",
            newlayVersion = "0.3.54",
            platform = platform,
            createdAtEpochSec = currentWallclockMillis() / 1000,
            eventCount = stored,
            tombstoneCount = tombstones,
            blobCount = blobs.size.toLong(),
            blobBytes = blobBytes,
            tokenizerVersion = 1,
            eventRecordVersion = 1,
            hasConfig = configText != null,
            hasIdentityKey = identityKeyText != null,
        )
        // The manifest has to be the first entry because restore rejects any archive whose first
        // entry is not manifest.json.
        out.textEntry("manifest.json", manifest.encode())
        configText?.let { out.textEntry("config/newlay.toml", it) }
        identityKeyText?.let { out.textEntry("config/identity.key", it) }

        // Compacted snapshot to a temp file, streamed in.
        val snap = "${tempDir.trimEnd(*charArrayOf())}/newlay-snapshot-${currentWallclockMillis()}"
        try {
            onProgress("snapshot", 0, 1)
            store.env.copySnapshotTo(snap, compact = true)
            val snapFile = snap + ""
            // When the size is unknown the total falls back to 0, so progress then reports a total
            // of zero.
            val total = BackupFiles.fileSize(snapFile) ?: 0L
            var done = 0L
            out.beginEntry("")
            BackupFiles.openRead(snapFile).use { r ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = r.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // Reports about once per 64 MiB: the remainder is below the buffer size only
                    // on the read that reaches a boundary, e.g. with full 64 KiB reads done =
                    // 67,108,864 leaves 0 and reports, while 67,174,400 leaves 65,536 and does
                    // not.
                    if (done % (64L * 1024 * 1024) < buf.size) {
                        onProgress("snapshot", done, total)
                    }
                }
            }
            out.endEntry()
            // The closing (1, 1) call marks the phase finished no matter what the byte total was.
            onProgress("snapshot", 1, 1)
        } finally {
            // This runs even when copying or streaming throws, so a failed export still removes
            // the temporary snapshot.
            BackupFiles.deleteRecursively(snap)
        }

        // Blob raw files, selected by content hash, streamed in.
        if (blobDir != null && blobs.isNotEmpty()) {
            writeBlobFiles(out, blobDir, blobs, onProgress)
        }
        return manifest
    }

    /**
     * Restore a raw archive into an empty [stagingDataDir]. Returns a report.
     */
    fun restore(
        reader: BackupReader,
        stagingDataDir: String,
    ): RestoreReport {
        // A null first entry means the archive holds no entries at all.
        val first = reader.nextEntry() ?: throw BackupFormatException("empty archive")
        if (first != "manifest.json") {
            throw BackupFormatException(
                "first entry is '$first' — not a newlay backup (manifest.json must come first)",
            )
        }
        val manifest = BackupManifest.decode(reader.readEntryText())
        if (manifest.kind != "raw") {
            throw BackupFormatException(
                "archive kind is '${manifest.kind}' — restore it with the portable mode",
            )
        }
        // The staging check comes after the manifest checks, so a wrong archive is reported before
        // the directory is looked at.
        require(BackupFiles.listNames(stagingDataDir).isEmpty()) {
            "staging directory '$stagingDataDir' is not empty"
        }
        val report = RestoreReport()
        var sawDb = false
        val restorer = BlobFileRestorer("${stagingDataDir.trimEnd(*charArrayOf())}/blobs")
        while (true) {
            val path = reader.nextEntry() ?: break
            when {
                path == "" -> {
                    // This flag records that the database entry was seen; if it stays false,
                    // restore throws once the loop ends.
                    sawDb = true
                    BackupFiles.openWrite(
                        stagingDataDir.trimEnd(*charArrayOf()) + "",
                    ).use { w ->
                        val buf = ByteArray(64 * 1024)
                        // The entry is copied in 64 KiB chunks until read returns a negative
                        // count.
                        while (true) {
                            val n = reader.read(buf)
                            if (n < 0) break
                            w.write(buf, 0, n)
                        }
                    }
                }
                path == "config/newlay.toml" -> {
                    report.configText = reader.readEntryText()
                }
                path == "config/identity.key" -> {
                    report.identityKeyText = reader.readEntryText()
                }
                path.startsWith("blobs/") -> {
                    val name = path.removePrefix("blobs/")
                    // Only names of exactly 64 characters that strictly decode as hex are
                    // accepted; any other name becomes a warning and does not stop the restore.
                    if (name.length != 64 || name.hexToBytesStrict() == null) {
                        report.warnings.add("skipped blob entry with bad name '$path'")
                        continue
                    }
                    // The restorer pulls bytes through the supplied read function, and a false
                    // result is counted and reported as a content-hash mismatch.
                    val ok = restorer.restore(name) { reader.read(it) }
                    if (ok) {
                        report.blobFiles++
                    } else {
                        report.blobShaMismatches++
                        report.warnings.add("blob $name: content hash mismatch — file dropped")
                    }
                }
                else -> {
                    // Unknown entries are listed as warnings and do not stop the restore.
                    report.warnings.add("skipped unknown archive entry '$path'")
                }
            }
        }
        if (!sawDb) {
            throw BackupFormatException("raw archive has no db/data.mdb entry — truncated?")
        }
        /* The copied DB IS the ingest verdict — carry its counts into the
         * report without re-applying a single event. */
        report.stored = manifest.eventCount
        report.tombstones = manifest.tombstoneCount
        return report
    }
}
