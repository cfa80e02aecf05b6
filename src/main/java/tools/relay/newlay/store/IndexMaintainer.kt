package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

internal val EMPTY_VALUE = ByteArray(0)

/** Maintains one secondary index within a write transaction. Store commit and
 * removal orchestrate the transaction and invoke each maintainer; the maintainer owns the index
 * keys and postings.
 */
interface IndexMaintainer {
  /** Index [event] (stored as [record]) into the secondary index. */
  fun onStore(txn: WriteTxn, event: Event, record: ByteArray)

  /** Remove [event]'s (stored as [record]) entries from the secondary index. */
  fun onRemove(txn: WriteTxn, event: Event, record: ByteArray)
}
