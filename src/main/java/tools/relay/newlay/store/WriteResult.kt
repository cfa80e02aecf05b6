/*
 * Lists the outcomes a write job can report; every case but Failed is a singleton with no payload.
 */
package tools.relay.newlay.store

import tools.relay.newlay.store.lmdb.StoreException

/** Outcome of a [WriteJob], delivered on its [WriteJob.reply]. */
sealed class WriteResult {
    data object Applied : WriteResult()
    data object Stored : WriteResult()
    data object Superseded : WriteResult()
    data object Duplicate : WriteResult()
    data object Ephemeral : WriteResult()
    data object Expired : WriteResult()
    data object Deleted : WriteResult()
    /**
     * Failed is a plain class, so two Failed results compare by identity, not by cause.
     */
    class Failed(val cause: StoreException) : WriteResult()
}
