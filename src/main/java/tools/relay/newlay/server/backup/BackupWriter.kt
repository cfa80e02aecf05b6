/*
 * Writes backup entries: beginEntry with a path, then write bytes, then endEntry.
 */
package tools.relay.newlay.server.backup

interface BackupWriter : AutoCloseable {
    fun write(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size - offset)
    fun beginEntry(path: String)
    fun endEntry()
}
