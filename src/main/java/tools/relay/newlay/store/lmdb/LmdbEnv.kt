package tools.relay.newlay.store.lmdb

/** MDB_SUCCESS result code. */
private const val RC_OK = 0

/** Shared zero-length ByteArray used when LMDB hands back no bytes for a key/data value. */
@JvmField
internal val EMPTY: ByteArray = ByteArray(0)
