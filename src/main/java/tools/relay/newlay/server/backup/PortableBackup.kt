package tools.relay.newlay.server.backup

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.serialization.json.Json
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.store.blob.BlobStore
import tools.relay.newlay.store.blob.openBlobFileForBackup
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU64

/**
 * Default progress callback that ignores every report.
 */
val NO_PROGRESS: (String, Long, Long) -> Unit = { _, _, _ -> }

/** The JSON used for every state entry; unknown keys are skipped, defaults are omitted. */
internal val backupJson = Json { ignoreUnknownKeys = true }

/** Writes [text] as one whole UTF-8 entry at [path]. */
fun BackupWriter.textEntry(path: String, text: String) {
    beginEntry(path)
    write(text.encodeToByteArray())
    endEntry()
}

/** Reads the rest of the current entry as UTF-8 text. */
fun BackupReader.readEntryText(): String {
    val bytes = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (true) {
        val n = read(buf)
        if (n < 0) break
        bytes.write(buf, 0, n)
    }
    return bytes.toByteArray().decodeToString()
}

/** Big-endian u64 at [at], the store's tombstone timestamp layout. */
internal fun readU64BE(bytes: ByteArray, at: Int): Long = getU64(bytes, at)

internal fun writeU64BE(bytes: ByteArray, at: Int, v: Long) = putU64(bytes, at, v.toULong())

@Throws(IOException::class)
fun writeBlobFiles(
    out: BackupWriter,
    blobDir: String,
    blobShas: List<Pair<String, Long>>,
    onProgress: (String, Long, Long) -> Unit,
) {
    val total = blobShas.size.toLong()
    val buf = ByteArray(8192)
    var done = 0L
    // The size in each pair is not used here; only the hash picks the file.
    for ((sha256, _) in blobShas) {
        val reader = openBlobFileForBackup(blobDir, sha256)
        if (reader == null) {
            Log.warn("backup", "blob file missing on export (deleted mid-export?): $sha256 — skipped")
            // Missing blobs count as done but do not report progress.
            done++
            continue
        }
        // use closes the reader even if writing the entry throws.
        reader.use { r ->
            out.beginEntry("blobs/$sha256")
            while (true) {
                val n = r.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
            }
            out.endEntry()
        }
        done++
        if (done % 100L == 0L || done == total) onProgress("blobs", done, total)
    }
}
