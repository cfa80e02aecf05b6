package lmdb

import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

class Cursor internal constructor(internal val ptr: Pointer) : AutoCloseable {
    private var closed = false

    /** Number of duplicates of the current key (mdb_cursor_count). */
    fun countDuplicates(): ULong {
        val count = LongByReference()
        checkRc(LmdbJna.mdb_cursor_count(ptr, count))
        return count.value.toULong()
    }

    override fun close() {
        if (closed) return
        closed = true
        LmdbJna.mdb_cursor_close(ptr)
    }
}

/** Runs one cursor op; MDB_NOTFOUND comes back as the result code with empty key and data. */
internal fun Cursor.get(op: Int, key: ByteArray? = null, data: ByteArray? = null): ValResult {
    val k = key?.toVal()?.toMdbVal() ?: MDB_val()
    val d = data?.toVal()?.toMdbVal() ?: MDB_val()
    val rc = LmdbJna.mdb_cursor_get(ptr, k, d, op)
    if (rc == MDB_NOTFOUND) return ValResult(rc, Val(MDBVal.EMPTY), Val(MDBVal.EMPTY))
    checkRc(rc)
    return ValResult(rc, Val(MDBVal.fromMdbVal(k)), Val(MDBVal.fromMdbVal(d)))
}

fun Cursor.first() = get(MDB_FIRST)

fun Cursor.last() = get(MDB_LAST)

fun Cursor.next() = get(MDB_NEXT)

fun Cursor.previous() = get(MDB_PREV)

fun Cursor.nextDuplicate() = get(MDB_NEXT_DUP)

fun Cursor.set(key: ByteArray) = get(MDB_SET_KEY, key)

fun Cursor.setRange(key: ByteArray) = get(MDB_SET_RANGE, key)

fun Cursor.getBothRange(key: ByteArray, data: ByteArray) = get(MDB_GET_BOTH_RANGE, key, data)
