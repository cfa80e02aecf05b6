/*
 * Wraps the owner's decodeGroupMessage as a function that maps key and value bytes to a
 * GroupMessageRecord.
 */
package tools.relay.newlay.cordn.storage

private class FetchGroupMessagesDecoder(private val owner: LmdbCordnStorage) :
    (ByteArray, ByteArray) -> GroupMessageRecord {
    override fun invoke(key: ByteArray, value: ByteArray): GroupMessageRecord = with(owner) {
        decodeGroupMessage(key, value)
    }
}
