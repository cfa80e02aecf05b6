/*
 * Restores one blob's content during import. Bytes pulled from the caller's read callback stream
 * through a sha256 hashing sink into a temp file under tmp. Only a matching hash moves the file to
 * root/sha[0:2]/sha[2:4]/sha.
 */
package tools.relay.newlay.store.blob

import okio.HashingSink
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import tools.relay.newlay.store.lmdb.storeFileSystem

/** Writes a blob file during import and verifies its sha256 before moving it to its
 * content-addressed path. A file whose hash does not match is deleted. */
class BlobFileRestorer(directory: String) {
    private val root: Path = directory.toPath()
    private val tmpDir = root.resolve("tmp")

    init { storeFileSystem.createDirectories(tmpDir) }

    fun restore(sha256Hex: String, read: (ByteArray) -> Int): Boolean {
        // The sha is checked before use because it names both the temp file and the destination
        // path.
        require(sha256Hex.length == 64 && sha256Hex.all { isHexDigit(it) }) { "bad blob sha256 hex '$sha256Hex'" }
        val tmp = tmpDir.resolve("restore-$sha256Hex.tmp")
        val hashingSink = HashingSink.sha256(storeFileSystem.sink(tmp))
        val buffered = hashingSink.buffer()
        val buf = ByteArray(8192)
        try {
            while (true) {
                // A negative count ends the stream, and zero loops again.
                val n = read(buf)
                if (n < 0) break
                buffered.write(buf, 0, n)
                buffered.emitCompleteSegments() // bound memory by one segment
            }
        } finally {
            // Closing flushes the remaining bytes before the hash is read, and it also runs when
            // read throws.
            buffered.close()
        }
        val actual = hashingSink.hash.hex()
        if (actual != sha256Hex) {
            storeFileSystem.delete(tmp, mustExist = false)
            return false
        }

        val dst = root
            .resolve(sha256Hex.substring(0, 2))
            .resolve(sha256Hex.substring(2, 4))
            .resolve(sha256Hex)
        dst.parent?.let { storeFileSystem.createDirectories(it) }
        // Content addressing means an existing file already holds these bytes, so the temp copy is
        // dropped and true is still returned.
        if (storeFileSystem.exists(dst)) {
            storeFileSystem.delete(tmp, mustExist = false)
        } else {
            storeFileSystem.atomicMove(tmp, dst)
        }
        return true
    }

    private fun isHexDigit(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
}
