package lmdb

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

enum class DbiOption(val option: UInt) {
    DupSort(MDB_DUPSORT),
    Create(MDB_CREATE)
}

class Stat(val entries: ULong)

/** A database handle; it stays valid for the Env once the txn that opened it commits. */
class Dbi internal constructor(internal val handle: Int) {
    fun stat(txn: Txn): Stat {
        txn.checkReady()
        // MDB_stat: two unsigned ints, then four size_t; ms_entries is the last one.
        val stat = Memory(40)
        checkRc(LmdbJna.mdb_stat(txn.ptr, handle, stat))
        return Stat(stat.getLong(32).toULong())
    }
}

/**
 * A transaction. Not-found from get is a result code; delete of a missing key throws LmdbException
 * (MDB_NOTFOUND). Values returned view LMDB's memory and are valid only until the txn ends.
 */
class Txn internal constructor(env: Env, flags: UInt) : AutoCloseable {
    internal val ptr: Pointer =
        PointerByReference().also { checkRc(LmdbJna.mdb_txn_begin(env.ptr, null, flags.toInt(), it)) }.value

    var state: TxnState = TxnState.Ready
        private set

    fun dbiOpen(name: String, vararg options: DbiOption): Dbi {
        checkReady()
        val dbi = IntByReference()
        checkRc(LmdbJna.mdb_dbi_open(ptr, name, options.fold(0u) { f, o -> f or o.option }.toInt(), dbi))
        return Dbi(dbi.value)
    }

    fun get(dbi: Dbi, key: Val): ValResult {
        checkReady()
        val data = MDB_val()
        val rc = LmdbJna.mdb_get(ptr, dbi.handle, key.toMdbVal(), data)
        if (rc != MDB_NOTFOUND) checkRc(rc)
        return ValResult(rc, key, Val(MDBVal.fromMdbVal(data)))
    }

    fun put(dbi: Dbi, key: Val, data: Val, vararg options: PutOption) {
        checkReady()
        checkRc(LmdbJna.mdb_put(ptr, dbi.handle, key.toMdbVal(), data.toMdbVal(), options.asIterable().toFlags().toInt()))
    }

    fun delete(dbi: Dbi, key: Val) {
        checkReady()
        checkRc(LmdbJna.mdb_del(ptr, dbi.handle, key.toMdbVal(), null))
    }

    fun delete(dbi: Dbi, key: Val, data: Val) {
        checkReady()
        checkRc(LmdbJna.mdb_del(ptr, dbi.handle, key.toMdbVal(), data.toMdbVal()))
    }

    /** The cursor must be closed before the txn ends. */
    fun openCursor(dbi: Dbi): Cursor {
        checkReady()
        return Cursor(PointerByReference().also { checkRc(LmdbJna.mdb_cursor_open(ptr, dbi.handle, it)) }.value)
    }

    /** The txn is ended even when the commit fails. */
    fun commit() {
        checkReady()
        state = TxnState.Done
        checkRc(LmdbJna.mdb_txn_commit(ptr))
    }

    /** Aborts a txn that was not committed; after commit it does nothing. */
    override fun close() {
        if (state != TxnState.Ready) return
        state = TxnState.Done
        LmdbJna.mdb_txn_abort(ptr)
    }
}
