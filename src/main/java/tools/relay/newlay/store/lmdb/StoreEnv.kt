package tools.relay.newlay.store.lmdb

import java.io.IOException
import lmdb.Dbi
import lmdb.DbiOption
import lmdb.Env
import lmdb.EnvOption
import lmdb.LmdbException
import lmdb.TxnOption
import okio.Path.Companion.toPath

// ---------------------------------------------------------------------------
// StoreEnv — open/sync Env lifecycle.
// ---------------------------------------------------------------------------

public class StoreEnv private constructor(
    private val env: Env,
    public val path: String,
) : AutoCloseable {

    /** Open a named database, creating it if [createIfMissing]. */
    public fun openDb(name: String, dupSort: Boolean, createIfMissing: Boolean = true): StoreDb {
        val opts = buildList {
            if (dupSort) add(DbiOption.DupSort)
            if (createIfMissing) add(DbiOption.Create)
        }.toTypedArray()
        val txn = lmdbCall { env.beginTxn() }
        val dbi: Dbi
        try {
            dbi = try {
                // dbiOpen is called outside lmdbCall so that a not-found error can become
                // DbNotFound before the generic translation.
                txn.dbiOpen(name, *opts)
            } catch (e: LmdbException) {
                if (!createIfMissing && e.isLmdbNotFound()) {
                    throw StoreException.DbNotFound(name, e)
                }
                throw e.translateLmdb()
            }
            // The handle only persists for later transactions once this transaction commits.
            lmdbCall { txn.commit() }
        } finally {
            txn.close()
        }
        return StoreDb(name, dupSort, dbi)
    }

    /** Snapshot read transaction; the txn cannot escape. */
    public fun <T> read(block: (ReadTxn) -> T): T {
        val txn = lmdbCall { env.beginTxn(TxnOption.ReadOnly) }
        val readTxn = ReadTxn(txn)
        try {
            // The cursors must close before the transaction closes; finally covers both return and
            // throw.
            return block(readTxn)
        } finally {
            readTxn.closeCursors()
            txn.close()
        }
    }

    /** Single write transaction; commits on success, aborts (via close) on throw. */
    public fun <T> write(block: (WriteTxn) -> T): T {
        val txn = lmdbCall { env.beginTxn() }
        val writeTxn = WriteTxn(txn)
        try {
            val result = block(writeTxn)
            // Cursors are closed before commit; the call in finally then sees an empty map and
            // does nothing.
            writeTxn.closeCursors()
            lmdbCall { txn.commit() }
            return result
        } finally {
            writeTxn.closeCursors()
            txn.close() // if not committed, this aborts
        }
    }

    /**
     * Hot backup: consistent point-in-time copy into [destDir]. The
     * destination is created if needed and MUST be empty; a non-empty destination
     * is rejected (a partial/prior snapshot must be removed by the caller first).
     * [compact] drops free pages (smaller snapshot).
     */
    @Throws(IOException::class, StoreException::class)
    public fun copySnapshotTo(destDir: String, compact: Boolean = true) {
        val dest = destDir.toPath()
        // Creating the directory first lets list() succeed even when the destination does not
        // exist yet.
        storeFileSystem.createDirectories(dest)
        require(storeFileSystem.list(dest).isEmpty()) {
            "snapshot destination '$destDir' is not empty"
        }
        lmdbCall { env.copyTo(destDir, compact) }
    }

    override fun close() {
        env.close()
    }

    public companion object {
        /** Open (creating if needed) an environment at [path]. NoTLS is enabled so reader slots are not thread-pinned. */
        public fun open(path: String, mapSizeBytes: Long, maxDbs: Int): StoreEnv {
            require(mapSizeBytes > 0) { "mapSizeBytes must be positive" }
            require(maxDbs > 0) { "maxDbs must be positive" }
            // Only the directory is created here; the LMDB database files live *inside* it.
            storeFileSystem.createDirectories(path.toPath())
            val env = Env()
            try {
                env.maxDatabases = maxDbs.toUInt()
                env.mapSize = mapSizeBytes.toULong()
                // NoTLS lets read transactions be opened and closed on different threads.
                lmdbCall { env.open(path, EnvOption.NoTLS) }
            } catch (t: Throwable) {
                // The Env is closed on any failure, such as bad sizes or an open error, so its
                // handle is not leaked.
                env.close()
                throw t
            }
            return StoreEnv(env, path)
        }
    }
}
