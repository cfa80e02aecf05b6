package tools.relay.newlay.store

import tools.relay.newlay.core.EventId
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.WriteTxn

/** Whether the [EventRecord] is past its `expiration` at [nowSeconds]. */
fun isExpiredRecord(rec: ByteArray, nowSeconds: Long): Boolean {
  // A record with no expiration never expires.
  val expiration = EventRecord.expiration(rec) ?: return false
  // Expiry is inclusive: with expiration 100, the event is already expired at now 100.
  return expiration <= nowSeconds
}

/**
 * Removes up to [limit] expired events (those with `expiration <= now`) from [dbs], returning
 * how many were removed. Walks the ascending `idx_expire`: because the key leads with the big-
 * endian `expireAt`, iteration stops at the first key whose time is `> now`. Each expired head
 * is removed via [removeStoredEventFully]; if that removes nothing, the `idx_expire` entry is
 * deleted directly.
 */
fun sweepExpiredBatch(
  txn: WriteTxn,
  dbs: Databases,
  maintainers: List<IndexMaintainer>,
  nowSeconds: Long,
  limit: Int,
): Int {
  // Keys are collected first and removed after the walk, so deletes never happen under the live
  // cursor. Capacity is capped at 64, so a large limit does not preallocate.
  val heads = ArrayList<ByteArray>(minOf(limit, 64))
  txn.forEachFrom(dbs.idxExpire) { key, _ ->
    val expireAt = getU64(key, 0)
    // Both sides compare as unsigned, matching the byte order of the big-endian key.
    if (expireAt.toULong() > nowSeconds.toULong()) return@forEachFrom false // none further due
    heads.add(key)
    // Returning false ends the walk once limit heads are collected.
    heads.size < limit
  }
  var removed = 0
  for (key in heads) {
    // Key layout is 8 bytes of expireAt followed by the 32-byte event id.
    val id = EventId(key.copyOfRange(8, 40))
    val didDelete = removeStoredEventFully(txn, dbs, maintainers, id)
    if (!didDelete) txn.delete(dbs.idxExpire, key) // defensive: clear an orphaned entry
    // Counted even when only the index entry was cleared.
    removed++
  }
  return removed
}
