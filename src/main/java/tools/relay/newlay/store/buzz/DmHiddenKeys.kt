/*
 * Builds and splits dm_hidden keys; the fixed 32-byte viewer prefix groups each viewer's entries
 * for prefix scans.
 */
package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey

/** Key codec for `dm_hidden`: viewer(32) ++ channel_id utf8. */
internal object DmHiddenKeys {
  fun key(viewer: PubKey, channelId: String): ByteArray {
    val id = channelId.encodeToByteArray()
    val k = ByteArray(32 + id.size)
    viewer.bytes.copyInto(k, 0)
    id.copyInto(k, 32)
    return k
  }

  /**
   * A key shorter than 32 bytes gives an invalid range, so callers check the size first.
   */
  fun channelIdOf(key: ByteArray): String = key.decodeToString(32, key.size)
}
