package lmdb

import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

enum class EnvOption(val option: UInt) {
    NoTLS(MDB_NOTLS)
}

/** An LMDB environment (mdb_env_create); maxDatabases and mapSize are set before open. */
class Env : AutoCloseable {
    internal val ptr: Pointer = PointerByReference().also { checkRc(LmdbJna.mdb_env_create(it)) }.value
    private var closed = false

    var maxDatabases: UInt = 0u
        set(value) {
            checkRc(LmdbJna.mdb_env_set_maxdbs(ptr, value.toInt()))
            field = value
        }

    var mapSize: ULong = 0u
        set(value) {
            checkRc(LmdbJna.mdb_env_set_mapsize(ptr, value.toLong()))
            field = value
        }

    /** Opens the directory [path] (which must exist), with file mode 0644. */
    fun open(path: String, vararg options: EnvOption) =
        checkRc(LmdbJna.mdb_env_open(ptr, path, options.fold(0u) { f, o -> f or o.option }.toInt(), 420))

    fun beginTxn(vararg options: TxnOption): Txn = Txn(this, options.asIterable().toFlags())

    /** Copies the environment into the existing directory [path]; [compact] drops free pages. */
    fun copyTo(path: String, compact: Boolean) =
        checkRc(LmdbJna.mdb_env_copy2(ptr, path, (if (compact) MDB_CP_COMPACT else 0u).toInt()))

    /** Also discards an Env whose open failed; a second close does nothing. */
    override fun close() {
        if (closed) return
        closed = true
        LmdbJna.mdb_env_close(ptr)
    }
}
