package tools.relay.newlay.store

import tools.relay.newlay.core.PubKey

/** Builds secondary-index keys. All multi-byte integer prefixes are big-endian
 * so that byte order equals numeric order under unsigned lexicographical compare.
 */
object IndexKeys {
  /**
   * Kinds take two big-endian bytes, so the key is always 2 bytes long.
   */
  fun kind(kind: Int): ByteArray = ByteArray(2).also { putU16(it, 0, kind) }

  /**
   * This is a copy, so callers cannot alter the pubkey through the key.
   */
  fun author(pubkey: PubKey): ByteArray = pubkey.bytes.copyOf()

  /**
   * The pubkey comes first, so all kinds of one author share a 32-byte prefix.
   */
  fun authorKind(pubkey: PubKey, kind: Int): ByteArray = ByteArray(34).also {
    pubkey.bytes.copyInto(it, 0)
    putU16(it, 32, kind)
  }

  /**
   * Tag index key over a full tag value string: `letter, marker, value-bytes`.
   */
  fun tag(letter: Char, value: String): ByteArray {
    // Layout: letter byte, marker byte, then the encoded value. A 32-byte encoding gives a 34-byte
    // key.
    val enc = EventRecord.encodeTagValue(value)
    return ByteArray(enc.bytes.size + 2).also {
      it[0] = letter.code.toByte()
      it[1] = enc.marker.toByte()
      enc.bytes.copyInto(it, 2)
    }
  }

  /** Tag key over pre-encoded raw bytes. */
  internal fun tagRaw(letterCode: Int, marker: Int, src: ByteArray, from: Int, len: Int): ByteArray =
    ByteArray(len + 2).also {
      it[0] = letterCode.toByte()
      it[1] = marker.toByte()
      src.copyInto(it, 2, from, from + len)
    }

  fun param(pubkey: PubKey, kind: Int, dValue: String): ByteArray {
    val d = dValue.encodeToByteArray()
    // The d value is cut to 255 bytes. A 300-byte d yields a 32+2+255 = 289-byte key, and d values
    // sharing their first 255 bytes share a key.
    val dLen = minOf(d.size, 255)
    return ByteArray(32 + 2 + dLen).also {
      pubkey.bytes.copyInto(it, 0)
      putU16(it, 32, kind)
      d.copyInto(it, 34, 0, dLen)
    }
  }
}
