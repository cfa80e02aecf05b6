/*
 * Streams a byte range of a stored blob into a ktor write channel: skips to the range start, then
 * copies up to length bytes in 64 KiB chunks.
 */
package tools.relay.newlay.server

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

import tools.relay.newlay.store.blob.BlobStore

internal suspend fun ByteWriteChannel.writeMediaRange(start: Long, reader: BlobStore.BlobReader, length: Long) {
    if (start > 0) reader.skip(start)
    var remaining = length
    val buffer = ByteArray(64 * 1024)
    while (remaining > 0) {
        val want = minOf(buffer.size.toLong(), remaining).toInt()
        val read = reader.read(buffer, 0, want)
        // A non-positive read ends the copy early, so fewer than length bytes may be written.
        if (read <= 0) break
        writeFully(buffer, 0, read)
        remaining -= read
    }
}
