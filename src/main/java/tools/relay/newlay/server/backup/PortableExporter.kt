/*
 * Writes a relay's state into a portable backup stream: a manifest, optional config and identity
 * key text, tombstones, the ACL, group invites, blob rows, events, and finally the raw blob files.
 * The ACL is loaded first. All store-derived entries are then written inside one store.read block,
 * so the manifest counts and the dumped rows come from the same transaction. Blob file contents
 * are copied after that block closes, using the sha/size list collected inside it. Progress is
 * reported for the "tombstones" and "events" stages here, and for "blobs" through writeBlobFiles.
 */
package tools.relay.newlay.server.backup

import java.io.IOException
import tools.relay.newlay.core.toHex
import tools.relay.newlay.server.AclPersistenceLmdb
import tools.relay.newlay.server.currentWallclockMillis
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.blob.BlobDatabases
import tools.relay.newlay.store.blob.forEachBlobRow
import tools.relay.newlay.store.forEachStoredEventJson
import tools.relay.newlay.store.group.GroupDatabases
import tools.relay.newlay.store.group.GroupInviteCodec

class PortableExporter(
    private val store: Store,
    private val acl: AclPersistenceLmdb,
    private val blobDbs: BlobDatabases?,
    private val blobDir: String?,
    private val groupDbs: GroupDatabases?,
    private val configText: String?,
    private val identityKeyText: String?,
    private val platform: String,
) {
    @Throws(IOException::class)
    fun export(out: BackupWriter, onProgress: (stage: String, done: Long, total: Long) -> Unit = NO_PROGRESS): BackupManifest {
        val aclSnapshot = acl.loadAll()
        val aclDump = AclDumpDto.from(aclSnapshot)
        // lateinit because the manifest is assigned inside the read lambda and only read at the
        // return, after the block has finished.
        lateinit var manifest: BackupManifest
        // Hex sha256 and size pairs, filled during the transaction and consumed by writeBlobFiles
        // after it.
        val blobList = mutableListOf<Pair<String, Long>>()

        store.read { txn ->
            val eventCount = txn.entryCount(store.dbs.events)
            // Sums both delete tables, matching the two tombstone loops below.
            val tombstoneCount = txn.entryCount(store.dbs.delIds) + txn.entryCount(store.dbs.delAddr)
            val blobRows = mutableListOf<BlobRowDto>()
            var blobBytes = 0L
            if (blobDbs != null) {
                forEachBlobRow(txn, blobDbs) { row ->
                    blobRows += BlobRowDto.from(row)
                    blobList += row.sha256Hex to row.size
                    blobBytes += row.size
                    true
                }
            }
            // blobCount counts rows, not files, so a blob whose file is missing at copy time is
            // still counted here.
            manifest = BackupManifest(
                kind = "portable",
                newlayVersion = "0.3.54",
                platform = platform,
                createdAtEpochSec = currentWallclockMillis() / 1000,
                eventCount = eventCount,
                tombstoneCount = tombstoneCount,
                blobCount = blobRows.size.toLong(),
                blobBytes = blobBytes,
                tokenizerVersion = 1,
                eventRecordVersion = 1,
                hasConfig = configText != null,
                hasIdentityKey = identityKeyText != null,
            )
            out.textEntry("manifest.json", manifest.encode())
            if (configText != null) out.textEntry("config/newlay.toml", configText)
            if (identityKeyText != null) out.textEntry("config/identity.key", identityKeyText)

            // Only the starting 0-of-total is reported for tombstones; there is no completion
            // call.
            onProgress("tombstones", 0, tombstoneCount)
            out.beginEntry("state/tombstones.ndjson")
            // One line writer is reused for every NDJSON entry below; each line lands in whichever
            // entry is currently open.
            val tw = EntryLineWriter(out)
            // Key is a 32-byte pubkey followed by a 32-byte event id; value is a 32-byte deleting
            // event id followed by a big-endian u64 time at offset 32. Shorter rows are skipped
            // silently, so the written lines can be fewer than tombstoneCount.
            txn.forEachFrom(store.dbs.delIds) { k, v ->
                if (k.size == 64 && v.size >= 40) tw.line(backupJson.encodeToString(TombstoneDto.serializer(),
                    TombstoneDto(t = "id", pubkey = k.copyOfRange(0, 32).toHex(),
                        id = k.copyOfRange(32, 64).toHex(), delEvent = v.copyOfRange(0, 32).toHex(),
                        delAt = readU64BE(v, 32))))
                true
            }
            // The whole key is hex-encoded; the time is read at offset 0, and values under 8 bytes
            // are skipped.
            txn.forEachFrom(store.dbs.delAddr) { k, v ->
                if (v.size >= 8) tw.line(backupJson.encodeToString(TombstoneDto.serializer(),
                    TombstoneDto(t = "addr", key = k.toHex(), delAt = readU64BE(v, 0))))
                true
            }
            out.endEntry()

            out.textEntry("state/acl.json", backupJson.encodeToString(AclDumpDto.serializer(), aclDump))

            groupDbs?.let { gdbs ->
                out.beginEntry("state/group_invites.ndjson")
                // Key layout is group, NUL, code: for example "g\0abc" gives group "g" and code
                // "abc".
                txn.forEachFrom(gdbs.groupInvite) { k, v ->
                    val nul = k.indexOfFirst { it == 0.toByte() }
                    // nul > 0 rejects keys with no NUL or an empty group name; values under 12
                    // bytes are never decoded.
                    if (nul > 0 && v.size >= 12) {
                        val rec = GroupInviteCodec.decode(v)
                        tw.line(backupJson.encodeToString(GroupInviteDto.serializer(), GroupInviteDto(
                            group = k.decodeToString(0, nul), code = k.decodeToString(nul + 1, k.size),
                            expiresAt = rec.expiresAt, usesRemaining = rec.usesRemaining)))
                    }
                    true
                }
                out.endEntry()
            }

            if (blobDbs != null) {
                out.beginEntry("state/blobs.ndjson")
                // Reuses the rows captured earlier rather than iterating the blob table again.
                for (row in blobRows) tw.line(backupJson.encodeToString(BlobRowDto.serializer(), row))
                out.endEntry()
            }

            onProgress("events", 0, eventCount)
            out.beginEntry("events.ndjson")
            var eventsDone = 0L
            // Progress fires every 1000 events, for example at 1000 and 2000; the call after the
            // entry reports the remainder.
            forEachStoredEventJson(txn, store.dbs) { _, json ->
                tw.line(json); eventsDone++
                if (eventsDone % 1000L == 0L) onProgress("events", eventsDone, eventCount)
                true
            }
            out.endEntry()
            onProgress("events", eventsDone, eventCount)
        }

        // Runs outside the read block and is skipped when there is no blob directory or no blob
        // rows.
        if (blobDir != null && blobList.isNotEmpty()) writeBlobFiles(out, blobDir, blobList, onProgress)
        return manifest
    }
}
