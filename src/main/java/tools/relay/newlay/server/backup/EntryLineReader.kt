package tools.relay.newlay.server.backup

/**
 * Buffered, newline-aware line reader over [BackupReader]. Owns its own buffered chunk and
 * transparently crosses chunk boundaries inside a line. Yields lines without the trailing `\n`,
 * and null once the stream is exhausted.
 */
internal class EntryLineReader(private val reader: BackupReader) {
    private val chunk = ByteArray(64 * 1024)
    private var chunkLen = 0
    private var chunkPos = 0
    private var eof = false

    fun readLine(): String? {
        var lineBuf = ByteArray(0)
        var lineLen = 0
        while (true) {
            if (chunkPos >= chunkLen) {
                // A final line without a trailing newline is still returned; an empty remainder
                // yields null.
                if (eof) return if (lineLen == 0) null else lineBuf.decodeToString(0, lineLen)
                val n = reader.read(chunk)
                // A negative count marks end of stream; the chunk is emptied so the next pass
                // takes the eof branch.
                if (n < 0) { eof = true; chunkLen = 0 } else { chunkLen = n; chunkPos = 0 }
                continue
            }
            var nl = -1
            for (i in chunkPos until chunkLen) {
                if (chunk[i] == '\n'.code.toByte()) { nl = i; break }
            }
            val end = if (nl >= 0) nl else chunkLen
            val needed = lineLen + (end - chunkPos)
            // Grows at least twice the old size (minimum 256), so a long line spanning many chunks
            // copies in amortised linear time.
            if (lineBuf.size < needed) lineBuf = lineBuf.copyOf(maxOf(needed, lineBuf.size * 2, 256))
            chunk.copyInto(lineBuf, lineLen, chunkPos, end)
            lineLen = needed
            // The newline byte is skipped, not copied, so returned lines never end with it.
            if (nl >= 0) { chunkPos = nl + 1; return lineBuf.decodeToString(0, lineLen) }
            // No newline in this chunk: the partial line is kept and the next chunk is read.
            chunkPos = chunkLen
        }
    }
}
