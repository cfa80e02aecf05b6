package tools.relay.newlay.store.buzz

import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU64

/** Stored value for an `archived_identity` entry: one u64 archived-at. */
internal object ArchivedIdentityCodec {
  /**
   * Fixed 8-byte value; archivedAt reads offset 0, so a shorter value cannot be decoded.
   */
  fun encode(archivedAt: Long): ByteArray = ByteArray(8).also { putU64(it, 0, archivedAt.toULong()) }
  fun archivedAt(value: ByteArray): Long = getU64(value, 0)
}
