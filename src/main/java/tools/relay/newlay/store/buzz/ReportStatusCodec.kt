package tools.relay.newlay.store.buzz

/**
 * Wire format for a report-status record. Layout:
 * `[status (u8)] [action (utf8, rest of value)]`.
 */
object ReportStatusCodec {
    const val STATUS_RESOLVED: Int = 1
    const val STATUS_DISMISSED: Int = 2

    fun encode(status: Int, action: String): ByteArray {
        val actionBytes = action.encodeToByteArray()
        val out = ByteArray(actionBytes.size + 1)
        // Only the low 8 bits of status are kept, so codes must stay in 0..255; 256 would store as
        // 0 and read back as 0.
        out[0] = status.toByte()
        actionBytes.copyInto(out, 1)
        return out
    }

    /** Status code stored in the first byte. */
    fun status(value: ByteArray): Int = value[0].toInt() and 0xFF

    fun action(value: ByteArray): String {
        // An empty value makes decodeToString(1, 0) throw; a status-only value decodes to an empty
        // action.
        return value.decodeToString(1, value.size)
    }
}
