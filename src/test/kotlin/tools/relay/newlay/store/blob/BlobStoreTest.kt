package tools.relay.newlay.store.blob

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.logSink
import tools.relay.newlay.store.Store
import java.io.File
import java.nio.file.Files

class BlobStoreTest {
    private fun key(b: Int) = PubKey(ByteArray(32) { b.toByte() })

    @Test
    fun uploadDedupeOwnersDeleteAndLimit() = runBlocking {
        logSink = { _, _, _, _ -> }
        val dir = Files.createTempDirectory("blob-test").toFile()
        val store = Store.open(File(dir, "db").path, 1L shl 26, sweepIntervalMillis = 0)
        try {
            // A fresh data dir: the blob databases are created on first open.
            val blobs = BlobStore(store, BlobDatabases(store.env), File(dir, "blobs").path, { 5_000L })
            // Each call uploads the same three bytes under a 10-byte limit and returns the
            // finished upload for store.
            fun upload() = blobs.beginUpload(10).run { write("abc".toByteArray()); finish(); this }
            val first = upload().store(key(1), null)
            val sha = first.meta.sha256Hex
            // Fixed digest expected for the bytes "abc".
            assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha)
            assertTrue(first.created)
            // Storing identical bytes again, from the same or another key, does not create a new
            // blob; the second owner raises ownerCount to 2 and the count stays 1.
            assertFalse(upload().store(key(1), null).created)
            val second = upload().store(key(2), null)
            assertFalse(second.created)
            assertEquals(2, second.meta.ownerCount)
            assertEquals(1L, blobs.blobCount())

            // A second delete by the same owner returns false, and the blob stays readable until
            // its last owner deletes it.
            assertTrue(blobs.delete(sha, key(1)))
            assertFalse(blobs.delete(sha, key(1)))
            assertNotNull(blobs.openBlob(sha)?.also { it.close() })
            assertTrue(blobs.delete(sha, key(2)))
            assertNull(blobs.openBlob(sha))
            assertNull(blobs.meta(sha))

            val big = blobs.beginUpload(2)
            // Three bytes past a two-byte limit throw BlobTooLargeException, and the blobs/tmp
            // directory is empty afterwards.
            assertTrue(runCatching { big.write("abc".toByteArray()) }.exceptionOrNull() is BlobTooLargeException)
            assertTrue(File(dir, "blobs/tmp").list()!!.isEmpty())
        } finally {
            store.close()
            dir.deleteRecursively()
        }
    }
}
