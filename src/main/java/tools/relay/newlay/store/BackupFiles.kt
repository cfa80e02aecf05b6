/*
 * Gives backup code string-path access to the store's Okio file system. Queries on missing paths
 * return false, null or an empty list instead of failing, and the write helpers create parent
 * directories before opening a sink. Reader and Writer wrap buffered Okio streams so callers can
 * copy bytes in chunks and close them with use.
 */
package tools.relay.newlay.store

import okio.BufferedSink
import okio.BufferedSource
import okio.Path.Companion.toPath
import okio.buffer
import tools.relay.newlay.store.lmdb.storeFileSystem

object BackupFiles {
    fun exists(path: String): Boolean {
        return storeFileSystem.exists(path.toPath())
    }

    fun isDirectory(path: String): Boolean {
        // metadataOrNull yields null for a missing path, so an absent path counts as not a
        // directory.
        return storeFileSystem.metadataOrNull(path.toPath())?.isDirectory == true
    }

    fun listNames(path: String): List<String> {
        // Files and missing paths give an empty list rather than being passed to list.
        return if (isDirectory(path)) {
            storeFileSystem.list(path.toPath()).map { it.name }
        } else {
            emptyList()
        }
    }

    fun createDirectories(path: String) {
        storeFileSystem.createDirectories(path.toPath())
    }

    fun deleteRecursively(path: String) {
        // mustExist = false makes deleting a missing path a no-op.
        storeFileSystem.deleteRecursively(path.toPath(), mustExist = false)
    }

    fun atomicMove(from: String, to: String) {
        storeFileSystem.atomicMove(from.toPath(), to.toPath())
    }

    fun fileSize(path: String): Long? {
        return storeFileSystem.metadataOrNull(path.toPath())?.size
    }

    fun readText(path: String): String? {
        if (!exists(path)) return null
        return storeFileSystem.source(path.toPath()).buffer().use { it.readUtf8() }
    }

    fun writeText(path: String, text: String) {
        path.toPath().parent?.let { storeFileSystem.createDirectories(it) }
        // mustCreate = false lets an existing file be overwritten instead of failing.
        storeFileSystem.sink(path.toPath(), mustCreate = false).buffer().use { it.writeUtf8(text) }
    }

    fun openRead(path: String): Reader = Reader(storeFileSystem.source(path.toPath()).buffer())

    fun openWrite(path: String): Writer {
        path.toPath().parent?.let { storeFileSystem.createDirectories(it) }
        return Writer(storeFileSystem.sink(path.toPath()).buffer())
    }

    class Reader(private val source: BufferedSource) : AutoCloseable {
        fun read(buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset): Int {
            // Returns the number of bytes read, or -1 once the source is exhausted.
            return source.read(buffer, offset, len)
        }

        override fun close() {
            source.close()
        }
    }

    class Writer(private val sink: BufferedSink) : AutoCloseable {
        fun write(buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset) {
            sink.write(buffer, offset, len)
            // Hands full segments to the file after each write so the buffer stays small; close
            // flushes the rest.
            sink.emitCompleteSegments()
        }

        override fun close() {
            sink.close()
        }
    }
}
