package lmdb

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference

const val MDB_SUCCESS: Int = 0
const val MDB_NOTFOUND: Int = -30798

// Flag bits, as in lmdb.h.
const val MDB_NOOVERWRITE: UInt = 0x10u
const val MDB_NODUPDATA: UInt = 0x20u
const val MDB_RESERVE: UInt = 0x10000u
const val MDB_APPEND: UInt = 0x20000u
const val MDB_APPENDDUP: UInt = 0x40000u
const val MDB_NOSYNC: UInt = 0x10000u
const val MDB_RDONLY: UInt = 0x20000u
const val MDB_NOMETASYNC: UInt = 0x40000u
const val MDB_NOTLS: UInt = 0x200000u
const val MDB_DUPSORT: UInt = 0x04u
const val MDB_CREATE: UInt = 0x40000u
const val MDB_CP_COMPACT: UInt = 0x01u

// MDB_cursor_op values (the C enum's positions).
const val MDB_FIRST: Int = 0
const val MDB_GET_BOTH_RANGE: Int = 3
const val MDB_LAST: Int = 6
const val MDB_NEXT: Int = 8
const val MDB_NEXT_DUP: Int = 9
const val MDB_PREV: Int = 12
const val MDB_SET_KEY: Int = 16
const val MDB_SET_RANGE: Int = 17

/** The message is mdb_strerror's text, which starts with the MDB_* name for LMDB's own codes. */
class LmdbException(message: String) : Exception(message)

data class LmdbVersion(val major: Int, val minor: Int, val release: Int)

internal fun checkRc(rc: Int) {
    if (rc != MDB_SUCCESS) throw LmdbException(LmdbJna.mdb_strerror(rc))
}

/**
 * Direct-mapped natives of liblmdb. size_t is mapped to Long, as in MDB_val (64-bit ABIs).
 */
object LmdbJna {
    init {
        Native.register(LmdbJna::class.java, "lmdb")
    }

    /** "major.minor.release" of the loaded library. */
    fun mdb_version(): String {
        val v = Array(3) { IntByReference() }
        mdb_version(v[0], v[1], v[2])
        return v.joinToString(".") { it.value.toString() }
    }

    external fun mdb_version(major: IntByReference, minor: IntByReference, patch: IntByReference): String
    external fun mdb_strerror(err: Int): String
    external fun mdb_env_create(env: PointerByReference): Int
    external fun mdb_env_set_maxdbs(env: Pointer, dbs: Int): Int
    external fun mdb_env_set_mapsize(env: Pointer, size: Long): Int
    external fun mdb_env_open(env: Pointer, path: String, flags: Int, mode: Int): Int
    external fun mdb_env_copy2(env: Pointer, path: String, flags: Int): Int
    external fun mdb_env_close(env: Pointer)
    external fun mdb_txn_begin(env: Pointer, parent: Pointer?, flags: Int, txn: PointerByReference): Int
    external fun mdb_txn_commit(txn: Pointer): Int
    external fun mdb_txn_abort(txn: Pointer)
    external fun mdb_dbi_open(txn: Pointer, name: String?, flags: Int, dbi: IntByReference): Int
    external fun mdb_stat(txn: Pointer, dbi: Int, stat: Pointer): Int
    external fun mdb_get(txn: Pointer, dbi: Int, key: MDB_val, data: MDB_val): Int
    external fun mdb_put(txn: Pointer, dbi: Int, key: MDB_val, data: MDB_val, flags: Int): Int
    external fun mdb_del(txn: Pointer, dbi: Int, key: MDB_val, data: MDB_val?): Int
    external fun mdb_cursor_open(txn: Pointer, dbi: Int, cursor: PointerByReference): Int
    external fun mdb_cursor_get(cursor: Pointer, key: MDB_val, data: MDB_val, op: Int): Int
    external fun mdb_cursor_count(cursor: Pointer, count: LongByReference): Int
    external fun mdb_cursor_close(cursor: Pointer)
}
