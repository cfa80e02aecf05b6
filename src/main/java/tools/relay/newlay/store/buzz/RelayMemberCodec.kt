package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU64

/** Stored value for a `relay_member` entry: `[0] role u8`, `[1..33] added_by` (32-byte; all-zero
 *  sentinel = unknown), `[33..41] created_at u64`. */
internal object RelayMemberCodec {
  /**
   * 1 + 32 + 8 = 41 bytes.
   */
  const val SIZE = 1 + 32 + 8

  fun encode(rec: RelayMemberRecord): ByteArray {
    val b = ByteArray(SIZE)
    // Role is stored as one byte; decode masks it back to 0..255.
    b[0] = rec.role.toByte()
    rec.addedBy?.bytes?.copyInto(b, 1) // null -> stays the all-zero sentinel
    putU64(b, 33, rec.createdAt.toULong())
    return b
  }

  fun decode(value: ByteArray): RelayMemberRecord {
    val role = value[0].toInt() and 0xff
    val addedByBytes = value.copyOfRange(1, 33)
    // An added_by of all zero bytes decodes as null, so such a key cannot round-trip as a real
    // value.
    val addedBy = if (addedByBytes.all { it.toInt() == 0 }) null else PubKey(addedByBytes)
    return RelayMemberRecord(role, addedBy, getU64(value, 33))
  }
}
