/*
 * Holds one group message as opaque bytes, tagged with its group and cursor.
 */
package tools.relay.newlay.cordn.storage

data class GroupMessageRecord(
    val cursor: Long,
    val groupId: String,
    val opaqueMessage: ByteArray,
    val createdAt: Long
) {
    // Compares the message bytes by content
    override fun equals(other: Any?): Boolean =
        other is GroupMessageRecord && cursor == other.cursor && groupId == other.groupId &&
            opaqueMessage.contentEquals(other.opaqueMessage) && createdAt == other.createdAt

    /**
     * Hashes only the group and the cursor's low 32 bits, so records that are equal always hash
     * alike.
     */
    override fun hashCode(): Int = groupId.hashCode() * 31 + cursor.toInt()
}
