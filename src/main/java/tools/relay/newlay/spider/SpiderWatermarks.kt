/*
 * Keeps one created-at watermark per relay stream in the spider watermark database. Keys are a
 * 16-byte URL hash followed by the stream id, values one big-endian u64; writes only ever raise a
 * value.
 */
package tools.relay.newlay.spider

import tools.relay.newlay.core.toHex
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.WriteTxn

/** `url_hash(16) · stream_id(u64 BE)` — the natural numeric order is also the prefix-scan order. */
object SpiderWatermarks {
    /**
     * Example: streamId 5 puts 00 00 00 00 00 00 00 05 into bytes 16 to 23.
     */
    fun key(relayUrl: String, streamId: Long): ByteArray {
        val k = ByteArray(16 + 8)
        urlHash16(relayUrl).copyInto(k, 0)
        putU64(k, 16, streamId)
        return k
    }

    fun read(txn: ReadTxn, dbs: SpiderDatabases, relayUrl: String, streamId: Long): Long? =
        txn.get(dbs.spiderWatermark, key(relayUrl, streamId))?.let { getU64(it, 0) }

    fun read(store: Store, dbs: SpiderDatabases, relayUrl: String, streamId: Long): Long? =
        store.read { read(it, dbs, relayUrl, streamId) }

    /** Write a watermark only if [createdAt] strictly advances, so a re-run never moves one backward. */
    fun write(txn: WriteTxn, dbs: SpiderDatabases, relayUrl: String, streamId: Long, createdAt: Long) {
        val k = key(relayUrl, streamId)
        val prior = txn.get(dbs.spiderWatermark, k)?.let { getU64(it, 0) }
        // A missing row is written; a createdAt equal to or below the stored value, such as 100
        // against 100, is dropped.
        if (prior != null && createdAt <= prior) return
        val v = ByteArray(8)
        putU64(v, 0, createdAt)
        txn.put(dbs.spiderWatermark, k, v)
    }

    fun readAll(store: Store, dbs: SpiderDatabases): List<WatermarkRow> = store.read { txn ->
        val out = mutableListOf<WatermarkRow>()
        txn.forEachFrom(dbs.spiderWatermark) { k, v ->
            if (k.size == 16 + 8 && v.size == 8) {
                // Rows of any other width are skipped; only the hex hash is returned, since the
                // URL cannot be recovered from it.
                out += WatermarkRow(k.copyOfRange(0, 16).toHex(), getU64(k, 16), getU64(v, 0))
            }
            true
        }
        out
    }
}
