package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.toHex
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Server-side store of admission invite codes. A code is a bearer token that
 * can be redeemed a limited number of times before it expires.
 *
 * Codes carry an optional TTL ([ttlMillis]; 0 = no expiry) and a maximum use
 * count (one use unless a max-use count is given). With a [backing] they are
 * kept in the store and survive restarts; without one they live in memory only.
 *
 * The in-memory map is guarded by [lock]. [nowMillis] is injectable so tests
 * can drive expiry without sleeping.
 */
class InviteStore(
    /** Wall-clock source; injectable for tests. */
    private val nowMillis: () -> Long = ::currentWallclockMillis,
    /** Code lifetime in ms. 0 = codes never expire. */
    private val ttlMillis: Long = DEFAULT_TTL_MILLIS,
    /** Default max redemptions per minted code. */
    private val maxUses: Int = 1,
    /** Random code source; injectable for tests. */
    private val randomHex: () -> String = { secureRandomBytes(16).toHex() },
    /**
     * Durable storage. When non-null, invites are read/written through
     * transactions on [Backing.store] instead of the in-memory [memory] map.
     * When null, the in-memory HashMap is used.
     */
    private val backing: Backing? = null,
) {
    /**
     * Store backing: the store handle and the invites db. Each value is encoded as
     * expiryMillis(Long, 8-byte big-endian) || usesRemaining(Int, 4-byte
     * big-endian) = 12 bytes.
     */
    class Backing(
        internal val store: Store,
        internal val db: StoreDb,
    )

    private class Row(val expiryMillis: Long, val usesRemaining: Int)

    /** Result of a validation attempt against a stored code. */
    enum class Redemption { Redeemed, Invalid, Expired, Exhausted }

    /** A freshly minted code plus its expiry (0 = never) and max uses. */
    class Minted(val code: String, val expiryMillis: Long, val maxUses: Int)

    private val lock = Mutex()
    private val memory = HashMap<String, Row>()

    /** Mint a fresh code under the configured defaults and return it. */
    suspend fun mint(): String = mint(ttlMillisOverride = null, maxUsesOverride = null).code

    /**
     * Mint a fresh code with an optional TTL / max-uses override (null = default),
     * returning it together with its expiry.
     */
    suspend fun mint(ttlMillisOverride: Long?, maxUsesOverride: Int?): Minted {
        val code = randomHex()
        val effTtl = ttlMillisOverride ?: ttlMillis
        val effMax = maxUsesOverride ?: maxUses
        // E.g. now = 1_000 and TTL = 5_000 gives expiry 6_000, and the code is Expired from 6_000
        // on; TTL 0 stores 0, meaning never.
        val expiry = if (effTtl != 0L) nowMillis() + effTtl else 0L
        val row = Row(expiry, effMax)
        // In the store path expired rows are not purged here; they are removed only when redeemed
        // and are skipped by liveCount.
        if (backing != null) {
            backing.store.execute { txn ->
                txn.put(backing.db, code.encodeToByteArray(), encode(row))
            }
            return Minted(code, expiry, effMax)
        }
        lock.withLock {
            // Each mint purges expired entries so the map does not grow with dead codes; exhausted
            // codes stay until they expire.
            purgeExpired()
            memory[code] = row
        }
        return Minted(code, expiry, effMax)
    }

    /** True (and decrement uses) if [code] is known, unexpired, and has uses left. */
    suspend fun redeem(code: String): Boolean = redeemDetailed(code) == Redemption.Redeemed

    /**
     * Redeem attempt classified for diagnostics. A valid hit decrements the
     * code's remaining uses. `Expired` is returned for a known-but-past-TTL code;
     * `Exhausted` for a known code with zero uses left.
     */
    suspend fun redeemDetailed(code: String): Redemption {
        if (backing != null) {
            // The transaction lambda's value is not used, so the outcome is carried out through
            // this var.
            var result = Redemption.Invalid
            val key = code.encodeToByteArray()
            backing.store.execute { txn ->
                val raw = txn.get(backing.db, key)
                val row = raw?.let { decode(it) }
                if (row == null) {
                    result = Redemption.Invalid
                } else if (row.expiryMillis != 0L && row.expiryMillis <= nowMillis()) {
                    // Deleting inside the same transaction means a later redeem of this code
                    // returns Invalid, not Expired; only the first late attempt sees Expired.
                    txn.delete(backing.db, key)
                    result = Redemption.Expired
                } else if (row.usesRemaining <= 0) {
                    result = Redemption.Exhausted
                } else {
                    val left = row.usesRemaining
                    // Decrement; UNLIMITED_USES never counts down.
                    if (left != UNLIMITED_USES) {
                        txn.put(backing.db, key, encode(Row(row.expiryMillis, left - 1)))
                    }
                    result = Redemption.Redeemed
                }
            }
            return result
        }
        val result = lock.withLock {
            val row = memory[code] ?: return@withLock Redemption.Invalid
            if (row.expiryMillis != 0L && row.expiryMillis <= nowMillis()) {
                memory.remove(code)
                return@withLock Redemption.Expired
            }
            // This also catches codes minted with a max-uses override of 0 or less, which are
            // Exhausted from the start.
            if (row.usesRemaining <= 0) return@withLock Redemption.Exhausted
            val left = row.usesRemaining
            // Same rule as the store path: UNLIMITED_USES is never decremented.
            if (left != UNLIMITED_USES) {
                memory[code] = Row(row.expiryMillis, left - 1)
            }
            Redemption.Redeemed
        }
        return result
    }

    /** Count of live (unexpired, unexhausted) codes. */
    suspend fun liveCount(): Int {
        if (backing != null) {
            // The clock is read once so every row is judged against the same instant.
            val now = nowMillis()
            var count = 0
            backing.store.read { txn ->
                txn.forEachFrom(backing.db) { _, raw ->
                    val row = decode(raw)
                    if (row != null) {
                        if (row.expiryMillis == 0L || row.expiryMillis > now) {
                            if (row.usesRemaining > 0) count++
                        }
                    }
                    true
                }
            }
            return count
        }
        return lock.withLock {
            purgeExpired()
            memory.values.count { it.usesRemaining > 0 }
        }
    }

    private fun purgeExpired() {
        val now = nowMillis()
        val it = memory.entries.iterator()
        while (it.hasNext()) {
            val row = it.next().value
            if (row.expiryMillis != 0L && row.expiryMillis <= now) it.remove()
        }
    }

    /** Serialize a Row as expiryMillis(Long 8B BE) || usesRemaining(Int 4B BE). */
    private fun encode(row: Row): ByteArray {
        val buf = ByteArray(12)
        var exp = row.expiryMillis
        // Fills from the last byte backwards with ushr, so all 64 bits are written even for a
        // negative value; e.g. 0x0102 ends ... 01 02.
        for (i in 7 downTo 0) { buf[i] = (exp and 0xFF).toByte(); exp = exp ushr 8 }
        var uses = row.usesRemaining
        for (i in 11 downTo 8) { buf[i] = (uses and 0xFF).toByte(); uses = uses ushr 8 }
        return buf
    }

    /** Inverse of [encode]. Returns null if [raw] is not exactly 12 bytes (corrupt). */
    private fun decode(raw: ByteArray): Row? {
        // A row of the wrong size decodes to null, which redeem reports as Invalid and liveCount
        // skips.
        if (raw.size != 12) return null
        var expiry = 0L
        // The and 0xFF stops a byte at or above 0x80 from sign-extending into the upper bits.
        for (i in 0 until 8) expiry = (expiry shl 8) or (raw[i].toLong() and 0xFF)
        var uses = 0
        for (i in 8 until 12) uses = (uses shl 8) or (raw[i].toInt() and 0xFF)
        return Row(expiry, uses)
    }

    companion object {
        /** Default code lifetime: 2 days. 0 = no expiry. */
        const val DEFAULT_TTL_MILLIS: Long = 2L * 24 * 60 * 60 * 1000
        /** Effectively-unlimited redemption count (2^31-1). */
        const val UNLIMITED_USES: Int = Int.MAX_VALUE
    }
}
