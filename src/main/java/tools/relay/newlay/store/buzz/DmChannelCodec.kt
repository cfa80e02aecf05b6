package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU64

/** Stored value for a `dm_channel` entry: `[0..32] participant_hash` ++ `[32..64] created_by` ++
 *  `[64..72] created_at u64`. `participant_hash` is also the key of the matching `dm_hash` entry. */
internal object DmChannelCodec {
  /**
   * 32 + 32 + 8 bytes; decode assumes at least this many.
   */
  const val SIZE = 72

  fun encode(rec: DmChannelRecord): ByteArray {
    val b = ByteArray(SIZE)
    // participantHash must be exactly 32 bytes or it shifts into or overruns the created_by slot.
    rec.participantHash.copyInto(b, 0)
    rec.createdBy.bytes.copyInto(b, 32)
    putU64(b, 64, rec.createdAt.toULong())
    return b
  }

  fun decode(value: ByteArray): DmChannelRecord = DmChannelRecord(
    participantHash = value.copyOfRange(0, 32),
    createdBy = PubKey(value.copyOfRange(32, 64)),
    createdAt = getU64(value, 64),
  )
}
