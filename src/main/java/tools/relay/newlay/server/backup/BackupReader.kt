/*
 * Pulls backup data: nextEntry moves between named entries, and read fills buffer slices.
 */
package tools.relay.newlay.server.backup

interface BackupReader : AutoCloseable {
    fun read(buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset): Int
    fun nextEntry(): String?
}
