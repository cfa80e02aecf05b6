/*
 * Packs a RestrictionRecord into a fixed 17-byte value and reads it back, with the ban flag first
 * and both timestamps as u64 fields.
 */
package tools.relay.newlay.store.buzz

import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU64

/**
 * Restriction store codec:
 * ```
 *   banned: u8 | ban_expires_at: u64 | muted_until: u64
 * ```
 */
object RestrictionCodec {
    /**
     * One flag byte plus two 8-byte timestamps at offsets 1 and 9: 1 + 8 + 8 = 17.
     */
    const val SIZE: Int = 17

    fun encode(rec: RestrictionRecord): ByteArray {
        val out = ByteArray(SIZE)
        out[0] = (if (rec.banned) 1 else 0).toByte()
        putU64(out, 1, rec.banExpiresAt.toULong())
        putU64(out, 9, rec.mutedUntil.toULong())
        return out
    }

    /**
     * Any nonzero first byte decodes as banned.
     */
    fun decode(value: ByteArray): RestrictionRecord = RestrictionRecord(
        banned = value[0].toInt() != 0,
        banExpiresAt = getU64(value, 1),
        mutedUntil = getU64(value, 9),
    )
}
