package tools.relay.newlay.server.backup

/**
 * Writes UTF-8 lines into a [BackupWriter]. Appends `\n` to each line.
 */
internal class EntryLineWriter(private val out: BackupWriter) {
    fun line(text: String) {
        out.write((text + "\n").encodeToByteArray())
    }
}
