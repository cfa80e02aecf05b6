package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.BuzzDatabases
import tools.relay.newlay.store.buzz.RestrictionCodec
import tools.relay.newlay.store.buzz.RestrictionRecord

/**
 * Memory-resident mirror of `moderation.restriction`. Writes flow through [update]
 * which refreshes both LMDB and the in-memory map under one mutex.
 *
 * Cold start: [loadAll] scans the table once and populates the cache.
 */
class RestrictionCache(
    private val store: Store,
    private val dbs: BuzzDatabases,
) {
    private val mutex = Mutex()
    @Volatile private var restrictions: Map<PubKey, RestrictionRecord> = loadAll()

    private fun loadAll(): Map<PubKey, RestrictionRecord> {
        val out = HashMap<PubKey, RestrictionRecord>()
        store.read { surface ->
            surface.forEachFrom(dbs.moderationRestriction) { k, v ->
                if (k.size == 32) out[PubKey(k.copyOf())] = RestrictionCodec.decode(v)
                true
            }
        }
        return out
    }

    fun isBanned(pubkey: PubKey, nowSeconds: Long): Boolean =
        restrictions[pubkey]?.isBannedAt(nowSeconds) == true

    fun mutedUntil(pubkey: PubKey, nowSeconds: Long): Long? =
        restrictions[pubkey]?.mutedUntilAt(nowSeconds)

    /**
     * Apply [transform] to the current record (or null if absent). Empty results
     * delete the row; non-empty results replace it. Updates LMDB + in-memory map
     * atomically with respect to other [update] calls.
     */
    suspend fun update(target: PubKey, transform: (RestrictionRecord?) -> RestrictionRecord) {
        mutex.withLock {
            // The current record is read under the mutex, so transform always sees the result of
            // the previous update.
            val current = restrictions[target]
            val next = transform(current)
            val result = store.execute { txn ->
                if (next.isEmpty) {
                    txn.delete(dbs.moderationRestriction, target.bytes)
                } else {
                    txn.put(dbs.moderationRestriction, target.bytes, RestrictionCodec.encode(next))
                }
            }
            // On a failed write this throws IllegalStateException before the map changes, so
            // memory keeps the old record. withLock still releases the mutex.
            check(result !is WriteResult.Failed) { "moderation_restriction write failed" }
            // A fresh map is published, so lock-free readers see either the whole old state or the
            // whole new one.
            restrictions = if (next.isEmpty) (restrictions - target) else (restrictions + (target to next))
        }
    }
}
