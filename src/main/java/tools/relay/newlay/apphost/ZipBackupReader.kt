/*
 * Reads a backup from a ZIP stream, adding an 8192-byte buffer unless one exists. Call nextEntry
 * to advance, which returns null at the archive end, then read that entry until -1.
 */
package tools.relay.newlay.apphost

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import tools.relay.newlay.server.backup.BackupReader

/** [BackupReader] over a ZIP input stream. */
class ZipBackupReader(ins: InputStream) : BackupReader {
    private val zip = ZipInputStream(if (ins is BufferedInputStream) ins else BufferedInputStream(ins, 8192))
    override fun nextEntry(): String? = zip.nextEntry?.name
    override fun read(buffer: ByteArray, offset: Int, len: Int): Int = zip.read(buffer, offset, len)
    override fun close() = zip.close()
}
