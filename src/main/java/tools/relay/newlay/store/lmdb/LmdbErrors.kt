package tools.relay.newlay.store.lmdb

import lmdb.LmdbException

/**
 * Map an [LmdbException] to our typed [StoreException] by inspecting its message for
 * the MDB_* error name.
 */
internal fun LmdbException.translateLmdb(): StoreException {
    val e = this
    val msg = e.message ?: "unknown LMDB error"
    return when {
        // Classification relies on the MDB_* names appearing in the exception message; any message
        // without a known name becomes General.
        msg.contains("MDB_MAP_FULL") -> StoreException.MapFull(msg, e)
        msg.contains("MDB_BAD_VALSIZE") -> StoreException.KeyTooLarge(msg, e)
        msg.contains("MDB_READERS_FULL") -> StoreException.ReadersFull(msg, e)
        else -> StoreException.General(msg, e)
    }
}

/** True if this LMDB error is MDB_NOTFOUND (used to distinguish "missing" from "error"). */
internal fun LmdbException.isLmdbNotFound(): Boolean =
    (message ?: "").contains("MDB_NOTFOUND")

/** Run [block], translating any [LmdbException] into a [StoreException]. */
@Throws(StoreException::class)
internal inline fun <T> lmdbCall(block: () -> T): T =
    try {
        block()
    } catch (e: LmdbException) {
        throw e.translateLmdb()
    }
