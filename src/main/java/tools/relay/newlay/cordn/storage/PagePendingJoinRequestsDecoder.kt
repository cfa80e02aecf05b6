/*
 * Wraps the owner's decodeJoinRequest as a function that maps key and value bytes to a
 * JoinRequestRecord.
 */
package tools.relay.newlay.cordn.storage

private class PagePendingJoinRequestsDecoder(private val owner: LmdbCordnStorage) :
    (ByteArray, ByteArray) -> JoinRequestRecord {
    override fun invoke(key: ByteArray, value: ByteArray): JoinRequestRecord =
        with(owner) { decodeJoinRequest(key, value) }
}
