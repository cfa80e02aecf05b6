package tools.relay.newlay.store.group

import tools.relay.newlay.store.getU32
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU32
import tools.relay.newlay.store.putU64

/**
 * The on-disk invite shape: 12 bytes, fixed:
 * `expires_at` u64 at offset 0 · `uses_remaining` u32 at offset 8.
 */
internal object GroupInviteCodec {
    const val SIZE = 12

    fun encode(rec: GroupInviteRecord): ByteArray = ByteArray(SIZE).also {
        // A negative expiresAt is stored as its two's-complement bit pattern and comes back
        // unchanged through toLong.
        putU64(it, 0, rec.expiresAt.toULong())
        putU32(it, 8, rec.usesRemaining)
    }

    /**
     * Only offsets 0..12 are read; a shorter value fails rather than decoding partly.
     */
    fun decode(value: ByteArray): GroupInviteRecord =
        GroupInviteRecord(expiresAt = getU64(value, 0), usesRemaining = getU32(value, 8))
}
