package tools.relay.newlay.server.backup

import java.io.IOException
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.store.blob.BlobStore
import tools.relay.newlay.store.blob.openBlobFileForBackup

/**
 * Default progress callback that ignores every report.
 */
val NO_PROGRESS: (String, Long, Long) -> Unit = { _, _, _ -> }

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
