package tools.relay.newlay.server

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import tools.relay.newlay.store.blob.BlobStore

/** Stream a stored blob to the response in fixed chunks so large blobs never have to fit in memory. */
internal suspend fun ByteWriteChannel.writeBlob(reader: BlobStore.BlobReader) {
    // 64 KiB chunks keep memory flat regardless of blob size.
    val buffer = ByteArray(65_536)
    while (true) {
        val read = reader.read(buffer)
        // A zero or negative read count ends the stream, so a reader returning 0 before the end
        // truncates output.
        if (read <= 0) break
        writeFully(buffer, 0, read)
    }
}
