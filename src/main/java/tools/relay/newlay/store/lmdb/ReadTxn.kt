package tools.relay.newlay.store.lmdb

import lmdb.Cursor
import lmdb.LmdbException
import lmdb.Txn
import lmdb.getBothRange
import lmdb.first
import lmdb.last
import lmdb.next
import lmdb.nextDuplicate
import lmdb.previous
import lmdb.set
import lmdb.setRange
import lmdb.toVal

/**
 * A read transaction exposing only typed reads. All LMDB failures are translated to [StoreException].
 *
 * Point operations reuse a small per-txn cursor cache (`pointCursor`) instead of opening a cursor
 * per call; one cursor is kept per (txn, db).
 */
open class ReadTxn internal constructor(internal val txn: lmdb.Txn) {
    /** Lazily-opened, per-txn cursor cache for point operations, keyed by logical DB. */
    private val pointCursors: HashMap<StoreDb, lmdb.Cursor> = HashMap()

    /**
     * One cursor per DB is shared by every point read, so each call repositions it. No point
     * operation may rely on the position left by an earlier one.
     */
    private fun pointCursor(db: StoreDb): lmdb.Cursor = pointCursors.getOrPut(db) {
        try { txn.openCursor(db.dbi) } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
    }

    /** Close the cached point cursors. */
    internal fun closeCursors() {
        for (cursor in pointCursors.values) cursor.close()
        // Clearing the map makes a later point read open a fresh cursor instead of reusing a
        // closed one.
        pointCursors.clear()
    }

    private fun requireDup(db: StoreDb) {
        // This throws IllegalArgumentException, not StoreException, and it runs before any LMDB
        // call.
        require(db.dupSort) { "DB '${db.name}' is not DUPSORT" }
    }

    /** Look up [key] in [db]; `null` if absent. */
    operator fun get(db: StoreDb, key: ByteArray): ByteArray? = try {
        val r = txn.get(db.dbi, key.toVal())
        // A found key with an empty value is returned as EMPTY, so `null` always means absent.
        if (r.resultCode == 0) r.data.toByteArray() ?: EMPTY else null
    } catch (e: lmdb.LmdbException) {
        throw e.translateLmdb()
    }

    /** First duplicate for [key] in a DUPSORT [db]; `null` if [key] is absent. */
    fun firstDup(db: StoreDb, key: ByteArray): ByteArray? {
        requireDup(db)
        return try {
            val r = pointCursor(db).set(key)
            if (r.resultCode == 0) r.data.toByteArray() ?: EMPTY else null
        } catch (e: lmdb.LmdbException) {
            throw e.translateLmdb()
        }
    }

    /** First duplicate `≥ dupPrefix` under [key]; `null` if none. */
    fun seekDupAtLeast(db: StoreDb, key: ByteArray, dupPrefix: ByteArray): ByteArray? {
        requireDup(db)
        return try {
            val r = pointCursor(db).getBothRange(key, dupPrefix)
            if (r.resultCode == 0) r.data.toByteArray() ?: EMPTY else null
        } catch (e: lmdb.LmdbException) {
            throw e.translateLmdb()
        }
    }

    /** Next duplicate strictly after [afterDup] under [key]; `null` when exhausted. */
    fun nextDup(db: StoreDb, key: ByteArray, afterDup: ByteArray): ByteArray? {
        requireDup(db)
        return try {
            val cursor = pointCursor(db)
            // This positions at the first duplicate ≥ afterDup. Only an exact match needs one more
            // step. With dups [a,c,e], afterDup c gives e and afterDup b gives c.
            val r = cursor.getBothRange(key, afterDup)
            if (r.resultCode != 0) return null
            val dup = r.data.toByteArray() ?: EMPTY
            if (dup.contentEquals(afterDup)) {
                val r2 = cursor.nextDuplicate()
                if (r2.resultCode == 0) r2.data.toByteArray() ?: EMPTY else null
            } else {
                dup
            }
        } catch (e: lmdb.LmdbException) {
            throw e.translateLmdb()
        }
    }

    /**
     * Walk every duplicate for [key] in a DUPSORT [db], in sorted order. Seeks the first duplicate `≥
     * fromDup` (or the first duplicate at all when [fromDup] is null), then yields duplicates one at
     * a time until [block] returns false or the chain is exhausted. Mirrors [forEachFrom]'s
     * callback/early-stop shape.
     */
    fun forEachDup(db: StoreDb, key: ByteArray, fromDup: ByteArray? = null, block: (dup: ByteArray) -> Boolean) {
        requireDup(db)
        // A dedicated cursor is used so that [block] can call point reads on the same DB without
        // moving this walk.
        val cursor = try { txn.openCursor(db.dbi) } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
        try {
            var r = try {
                // With no [fromDup], `set` lands on the key's first duplicate in sorted order.
                if (fromDup == null) cursor.set(key) else cursor.getBothRange(key, fromDup)
            } catch (e: lmdb.LmdbException) {
                throw e.translateLmdb()
            }
            while (r.resultCode == 0) {
                val dup = r.data.toByteArray() ?: EMPTY
                // The cursor is still closed by the finally block on an early stop.
                if (!block(dup)) return
                r = try {
                    cursor.nextDuplicate()
                } catch (e: lmdb.LmdbException) {
                    throw e.translateLmdb()
                }
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Iterate keys in sorted order starting at the first key `≥ fromKey` (or the first key at all
     * when [fromKey] is null), calling [block] until it returns false or the cursor is exhausted.
     */
    fun forEachFrom(
        db: StoreDb,
        fromKey: ByteArray? = null,
        block: (key: ByteArray, value: ByteArray) -> Boolean,
    ) {
        val cursor = try { txn.openCursor(db.dbi) } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
        try {
            var r = try {
                if (fromKey == null) cursor.first() else cursor.setRange(fromKey)
            } catch (e: lmdb.LmdbException) {
                throw e.translateLmdb()
            }
            while (r.resultCode == 0) {
                if (!block(r.key.toByteArray() ?: EMPTY, r.data.toByteArray() ?: EMPTY)) return
                r = try {
                    cursor.next()
                } catch (e: lmdb.LmdbException) {
                    throw e.translateLmdb()
                }
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * Iterate keys in reverse sorted order starting at the last key `< beforeKey` (or the last key at
     * all when [beforeKey] is null), calling [block] until it is exhausted or returns false.
     */
    fun forEachBefore(
        db: StoreDb,
        beforeKey: ByteArray? = null,
        block: (key: ByteArray, value: ByteArray) -> Boolean,
    ) {
        val cursor = try { txn.openCursor(db.dbi) } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
        try {
            var r = if (beforeKey == null) {
                try { cursor.last() } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
            } else {
                // With keys [10,20,30], beforeKey 20 lands on 20 and steps back to 10. beforeKey
                // 25 lands on 30 and steps back to 20. beforeKey 40 finds nothing ≥ it, so the
                // walk starts at the last key, 30. If the DB is empty, `last` also fails and the
                // loop never runs.
                val seek = try { cursor.setRange(beforeKey) } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
                if (seek.resultCode == 0) {
                    try { cursor.previous() } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
                } else {
                    try { cursor.last() } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }
                }
            }
            while (r.resultCode == 0) {
                if (!block(r.key.toByteArray() ?: EMPTY, r.data.toByteArray() ?: EMPTY)) return
                r = try {
                    cursor.previous()
                } catch (e: lmdb.LmdbException) {
                    throw e.translateLmdb()
                }
            }
        } finally {
            cursor.close()
        }
    }

    /** Total number of entries in [db]. */
    fun entryCount(db: StoreDb): Long = try { db.dbi.stat(txn).entries.toLong() } catch (e: lmdb.LmdbException) { throw e.translateLmdb() }

    /** Number of duplicates for [key] in a DUPSORT [db]; 0 if absent. */
    fun dupCount(db: StoreDb, key: ByteArray): Long {
        requireDup(db)
        return try {
            val cursor = pointCursor(db)
            val r = cursor.set(key)
            // `countDuplicates` is only valid once `set` has positioned the cursor on an existing
            // key.
            if (r.resultCode != 0) 0L else cursor.countDuplicates().toLong()
        } catch (e: lmdb.LmdbException) {
            throw e.translateLmdb()
        }
    }
}
