/*
 * Converts a GroupMetaRecord to bytes for the group meta database and back. encode appends fields
 * to a growing byte list, and decode walks the array with one running offset in the same order, so
 * any change to one side must be made in the other. The 16-bit values are written and read by
 * local big-endian helpers, and strings carry a two-byte UTF-8 length prefix.
 */
package tools.relay.newlay.store.group

import tools.relay.newlay.store.getU32
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU32
import tools.relay.newlay.store.putU64

/**
 * Codec for [GroupMetaRecord] stored in the group meta database.
 *
 * Layout:
 * ```
 * [0..3]   u32  flags bitfield
 * [4..11]  u64  createdAt
 * [12]     u8   hasSupportedKinds (0 = null, non-zero = list present)
 * [13..14] u16  supportedKinds count
 * [15..]   u16[] supportedKinds entries
 * then variable-length strings (each: u16 length prefix + UTF-8 bytes)
 *   name, about, picture, supportedRoles count (u16), then each role string
 * ```
 */
internal object GroupMetaCodec {

    /**
     * Example: flags 0, createdAt 0, null kinds, empty name, about and picture, and no roles give
     * 12 + 1 + 2 + 3×2 + 2 = 23 bytes.
     */
    fun encode(rec: GroupMetaRecord): ByteArray {
        val out = ArrayList<Byte>(64)

        // Fixed header
        out.writeU32(rec.flags)
        out.writeU64(rec.createdAt)

        val kinds = rec.supportedKinds
        // A null list is written as presence 0 and count 0. An empty list is written as presence 1
        // and count 0, so decode can tell the two apart.
        out.add(if (kinds == null) 0 else 1)
        out.writeU16(kinds?.size ?: 0)
        kinds?.forEach { out.writeU16(it.toInt()) }

        // Variable-length strings: name, about, picture
        out.writeStr(rec.name)
        out.writeStr(rec.about)
        out.writeStr(rec.picture)

        // supportedRoles
        out.writeU16(rec.supportedRoles.size)
        for (role in rec.supportedRoles) out.writeStr(role)

        return out.toByteArray()
    }

    /**
     * The 16-bit and string reads throw when the value is too short for the counts and lengths it
     * contains.
     */
    fun decode(value: ByteArray): GroupMetaRecord {
        var off = 0

        // Fixed header
        val flags = getU32(value, off); off += 4
        val createdAt = getU64(value, off); off += 8
        // Any non-zero byte counts as present.
        val hasKinds = value[off++].toInt() != 0
        val kindsCount = value.readU16(off).also { off += 2 }

        val supportedKinds = if (hasKinds) ArrayList<Int>(kindsCount) else null
        // Entries are read even when the presence byte is 0, so the offset still lands on the
        // name; they are simply not kept.
        for (i in 0 until kindsCount) {
            val k = value.readU16(off).also { off += 2 }
            supportedKinds?.add(k)
        }

        // Variable-length strings
        val nameResult = value.readStr(off).also { off = it.nextOff }
        val aboutResult = value.readStr(off).also { off = it.nextOff }
        val pictureResult = value.readStr(off).also { off = it.nextOff }

        // supportedRoles
        val roleCount = value.readU16(off).also { off += 2 }
        val supportedRoles = ArrayList<String>(roleCount)
        for (i in 0 until roleCount) {
            val roleResult = value.readStr(off).also { off = it.nextOff }
            supportedRoles.add(roleResult.str)
        }

        return GroupMetaRecord(
            flags = flags,
            name = nameResult.str,
            about = aboutResult.str,
            picture = pictureResult.str,
            createdAt = createdAt,
            supportedKinds = supportedKinds,
            supportedRoles = supportedRoles,
        )
    }

    // --- private helpers ---

    private fun ArrayList<Byte>.writeU16(v: Int) {
        // Writes the high byte first and keeps only the low 16 bits of v. Counts and UTF-8 byte
        // lengths must therefore stay within 0..65535.
        add((v ushr 8).toByte()); add(v.toByte())
    }

    private fun ArrayList<Byte>.writeU32(v: Int) {
        val tmp = ByteArray(4)
        putU32(tmp, 0, v)
        tmp.forEach { add(it) }
    }

    private fun ArrayList<Byte>.writeU64(v: Long) {
        val tmp = ByteArray(8)
        putU64(tmp, 0, v.toULong())
        tmp.forEach { add(it) }
    }

    private fun ArrayList<Byte>.writeStr(s: String) {
        val utf8 = s.encodeToByteArray()
        writeU16(utf8.size)
        utf8.forEach { add(it) }
    }

    private data class StrParse(val str: String, val nextOff: Int)

    /**
     * Example: bytes 0x01 0x2C read as 300. The 0xFF masks stop bytes above 0x7F from
     * sign-extending.
     */
    private fun ByteArray.readU16(off: Int): Int =
        ((this[off].toInt() and 0xFF) shl 8) or (this[off + 1].toInt() and 0xFF)

    /**
     * Example: at offset 10, the bytes 00 02 'h' 'i' give "hi" with nextOff 14. An empty string
     * takes only its two length bytes.
     */
    private fun ByteArray.readStr(off: Int): StrParse {
        val len = readU16(off)
        val start = off + 2
        val end = start + len
        return StrParse(decodeToString(start, end), end)
    }
}
