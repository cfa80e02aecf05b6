package tools.relay.newlay.store.lmdb

// ---------------------------------------------------------------------------
// StoreException — our own sealed hierarchy for LMDB failures.
// ---------------------------------------------------------------------------

public sealed class StoreException private constructor(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** The memory map is full (MDB_MAP_FULL). */
    public class MapFull(message: String, cause: Throwable? = null) : StoreException(message, cause)

    /** A key or value exceeded the LMDB page-size limit (MDB_BAD_VALSIZE). */
    public class KeyTooLarge(message: String, cause: Throwable? = null) : StoreException(message, cause)

    /** The reader-slot table is full (MDB_READERS_FULL). */
    public class ReadersFull(message: String, cause: Throwable? = null) : StoreException(message, cause)

    /** A named database was not found and creation was not requested (MDB_NOTFOUND). */
    public class DbNotFound(public val dbName: String, cause: Throwable? = null) :
        StoreException("named database not found: $dbName", cause)

    /** Any other LMDB error, preserved with its message. */
    public class General(message: String, cause: Throwable? = null) :
        StoreException(message, cause)
}
