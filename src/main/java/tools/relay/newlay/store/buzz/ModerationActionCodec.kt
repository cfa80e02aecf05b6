package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU64

/** Stored value for a `moderation_action` entry (DUPSORT): `created_at u64 (off 0..8) ++
 *  kind u16 BE (off 8..10) ++ actor(32, off 10..42)`. */
internal object ModerationActionCodec {
  const val SIZE = 8 + 2 + 32

  fun encode(createdAt: Long, kind: Int, actor: PubKey): ByteArray {
    val b = ByteArray(SIZE)
    putU64(b, 0, createdAt.toULong())
    // Only the low 16 bits of kind are kept; larger values are truncated.
    b[8] = (kind ushr 8).toByte(); b[9] = kind.toByte() // u16 BE
    actor.bytes.copyInto(b, 10)
    return b
  }

  fun createdAt(value: ByteArray): Long = getU64(value, 0)
  /**
   * Masks with 0xff so the signed bytes rebuild an unsigned 0..65535 value.
   */
  fun kind(value: ByteArray): Int = ((value[8].toInt() and 0xff) shl 8) or (value[9].toInt() and 0xff)
  fun actor(value: ByteArray): PubKey = PubKey(value.copyOfRange(10, 10 + 32))
}
