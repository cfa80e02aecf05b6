/*
 * Writes a backup as a ZIP stream, adding an 8192-byte buffer unless one exists. Each entry takes
 * beginEntry, its writes, then endEntry; close finishes the archive and closes the wrapped stream.
 */
package tools.relay.newlay.apphost

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import tools.relay.newlay.server.backup.BackupWriter

/** [BackupWriter] over a streaming ZIP output. */
class ZipBackupWriter(out: OutputStream) : BackupWriter {
    private val zip = ZipOutputStream(if (out is BufferedOutputStream) out else BufferedOutputStream(out, 8192))
    override fun beginEntry(path: String) { zip.putNextEntry(ZipEntry(path)) }
    override fun write(bytes: ByteArray, offset: Int, len: Int) = zip.write(bytes, offset, len)
    override fun endEntry() = zip.closeEntry()
    override fun close() = zip.close()
}
