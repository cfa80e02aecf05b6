package tools.relay.newlay.store.group

import tools.relay.newlay.core.PubKey

/**
 * Composite key construction for the group member table: the key is
 * `[u16 big-endian group-id length][UTF-8 group id][32-byte pubkey]`. The length prefix groups
 * entries by group id first, then by pubkey within a group.
 */
object GroupMemberKeys {

  /** The single-member key: the u16-length-prefixed group id followed by the 32-byte pubkey. */
  fun key(groupId: String, pubkey: PubKey): ByteArray {
    val id = groupId.encodeToByteArray()
    val out = ByteArray(2 + id.size + 32)
    // The group id's byte length is kept in two bytes, so ids of 65536 bytes or more wrap the
    // prefix.
    out[0] = (id.size ushr 8).toByte()
    out[1] = id.size.toByte()
    id.copyInto(out, 2)
    // The pubkey is copied in as a fixed 32 bytes right after the id, so this assumes pubkey.bytes
    // holds exactly 32.
    pubkey.bytes.copyInto(out, 2 + id.size)
    return out
  }

  /** The group-id prefix shared by every member key of [groupId]. */
  fun prefix(groupId: String): ByteArray {
    val id = groupId.encodeToByteArray()
    // Same layout as key without the pubkey, so a prefix scan matches one group only: "ab" and
    // "abc" differ in the length bytes.
    val out = ByteArray(2 + id.size)
    out[0] = (id.size ushr 8).toByte()
    out[1] = id.size.toByte()
    id.copyInto(out, 2)
    return out
  }

  /** Extracts the member pubkey back out of a raw composite key known to belong to [groupId]. */
  fun pubkeyOf(key: ByteArray, groupId: String): PubKey {
    // Uses the UTF-8 byte length, not the string length, to find where the pubkey starts.
    val idLength = groupId.encodeToByteArray().size
    return PubKey(key.copyOfRange(2 + idLength, 2 + idLength + 32))
  }
}
