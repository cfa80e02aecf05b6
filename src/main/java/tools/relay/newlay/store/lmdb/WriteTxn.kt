package tools.relay.newlay.store.lmdb

import lmdb.LmdbException
import lmdb.Txn
import lmdb.delete
import lmdb.put

/** Write transaction: includes all read operations + write ops. */
class WriteTxn internal constructor(txn: Txn) : ReadTxn(txn) {
    /**
     * Failures from the native store surface as the translated exception, never as a raw
     * LmdbException.
     */
    fun put(db: StoreDb, key: ByteArray, value: ByteArray) {
        try {
            txn.put(db.dbi, key, value)
        } catch (e: LmdbException) {
            throw e.translateLmdb()
        }
    }

    fun putDup(db: StoreDb, key: ByteArray, value: ByteArray) {
        // Fails fast so a duplicate value is never written into a non-DUPSORT db, where the same
        // put would replace the key's value.
        require(db.dupSort) { "DB '${db.name}' is not DUPSORT" }
        try {
            txn.put(db.dbi, key, value)
        } catch (e: LmdbException) {
            throw e.translateLmdb()
        }
    }

    /** Returns true if the key was deleted, false if not found. */
    fun delete(db: StoreDb, key: ByteArray): Boolean {
        try {
            txn.delete(db.dbi, key)
            return true
        } catch (e: LmdbException) {
            // A missing key is an expected outcome and maps to false; every other store error is
            // rethrown translated.
            if (e.isLmdbNotFound()) return false
            throw e.translateLmdb()
        }
    }

    /** Delete a specific key+value pair in a DUPSORT db. Returns true if deleted. */
    fun deleteDup(db: StoreDb, key: ByteArray, value: ByteArray): Boolean {
        require(db.dupSort) { "DB '${db.name}' is not DUPSORT" }
        try {
            // Only this exact key+value pair is removed; other duplicates under the key remain.
            txn.delete(db.dbi, key, value)
            return true
        } catch (e: LmdbException) {
            if (e.isLmdbNotFound()) return false
            throw e.translateLmdb()
        }
    }
}
