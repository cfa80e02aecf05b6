/*
 * Turns a member's since time and role list into one byte array and back: encode writes the fields
 * in order, while since and roles read them by fixed offsets, so encode's layout and the readers
 * must change together.
 */
package tools.relay.newlay.store.group

import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU64

/**
 * Flat encoding of a member row's value:
 * `<since: u64><roleCount: u16>(<role length: u16><role utf8>)*`, all big-endian.
 */
object GroupMemberCodec {
  /**
   * Example: since 5 with roles ["admin"] gives 8 bytes of since, 00 01, 00 05, then 5 UTF-8
   * bytes, 17 bytes in all.
   */
  fun encode(since: Long, roles: List<String>): ByteArray {
    val out = ArrayList<Byte>(16)
    val header = ByteArray(8)
    putU64(header, 0, since.toULong())
    for (b in header) out.add(b)
    out.encodeU16(roles.size)
    for (role in roles) {
      val bytes = role.encodeToByteArray()
      out.encodeU16(bytes.size)
      for (b in bytes) out.add(b)
    }
    return out.toByteArray()
  }

  fun since(value: ByteArray): Long = getU64(value, 0)

  /**
   * Role lengths are UTF-8 byte counts, not character counts.
   */
  fun roles(value: ByteArray): List<String> {
    var offset = 8
    val count = value.decodeU16(offset).also { offset += 2 }
    val roles = ArrayList<String>(count)
    repeat(count) {
      val length = value.decodeU16(offset).also { offset += 2 }
      roles.add(value.decodeToString(offset, offset + length))
      offset += length
    }
    return roles
  }

  /**
   * Only the low 16 bits are kept, so a value above 65535 wraps.
   */
  private fun ArrayList<Byte>.encodeU16(value: Int) {
    add((value ushr 8).toByte())
    add(value.toByte())
  }

  private fun ByteArray.decodeU16(offset: Int): Int =
    ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)
}
