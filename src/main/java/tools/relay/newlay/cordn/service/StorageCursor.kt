package tools.relay.newlay.cordn.service

/**
 * Opaque pagination cursor, encoded as `"<afterSequence>:<beforeSequence>"`.
 */
internal data class StorageCursor(
    val afterSequence: Long,
    val beforeSequence: Long,
) {
    /**
     * Round-trips through decode only when both values lie in 0..MAX_SAFE_INTEGER and
     * beforeSequence is at least 1.
     */
    fun encode(): String = "$afterSequence:$beforeSequence"

    companion object {
        private val CANONICAL = Regex("0|[1-9][0-9]*")
        // Largest integer a JavaScript number holds exactly (2^53 − 1).
        private const val MAX_SAFE_INTEGER = 9007199254740991L

        fun decode(cursor: String): StorageCursor {
            // An extra colon gives more than two parts, so "1:2:3" is rejected.
            val parts = cursor.split(":")
            // Require two canonical non-negative decimal digit-strings: no sign, no
            // leading zeros, no hex/exponent. Reject anything malformed.
            if (parts.size != 2 || parts.any { !CANONICAL.matches(it) }) {
                throw ToolErrorException("Invalid pagination cursor")
            }
            // A canonical digit string beyond Long range yields null here and is rejected below.
            val after = parts[0].toLongOrNull()
            val before = parts[1].toLongOrNull()
            // afterSequence may be 0; "0:1" is the smallest valid cursor.
            if (after == null || before == null ||
                after > MAX_SAFE_INTEGER || before > MAX_SAFE_INTEGER ||
                before <= 0
            ) {
                throw ToolErrorException("Invalid pagination cursor")
            }
            return StorageCursor(after, before)
        }
    }
}
