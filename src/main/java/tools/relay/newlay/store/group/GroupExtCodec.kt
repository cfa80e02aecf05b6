package tools.relay.newlay.store.group

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.getU32
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU32
import tools.relay.newlay.store.putU64

/**
 * On-disk form of a [GroupExtRecord]. Layout (offsets):
 *
 * ```
 *  0..32   createdBy.bytes
 *  32      flags (bit0 = ttlSeconds non-null, bit1 = ttlDeadlineSecs non-null, bit2 = archivedAtSecs non-null)
 *  33..37  ttlSeconds u32 — present iff flags bit0
 *  next..  ttlDeadlineSecs u64 — present iff flags bit1
 *  next..  archivedAtSecs u64 — present iff flags bit2
 *  next..  channelType UTF-8 to end-of-value
 * ```
 *
 * `channelType` is the trailing field because it has no fixed width; it runs to the end of the value.
 */
object GroupExtCodec {
    private const val HAS_TTL = 0x01
    private const val HAS_DEADLINE = 0x02
    private const val ARCHIVED = 0x04

    fun encode(rec: GroupExtRecord): ByteArray {
        val typeBytes = rec.channelType.encodeToByteArray()
        // The value size is computed up front from the nullable fields, so 33 + type bytes + 4 + 8
        // + 8 at most; a 5-byte channelType with every field set gives 58 bytes.
        val base = 33 + typeBytes.size
        var offset = base
        if (rec.ttlSeconds != null) offset += 4
        if (rec.ttlDeadlineSecs != null) offset += 8
        if (rec.archivedAtSecs != null) offset += 8
        val value = ByteArray(offset)
        // createdBy fills offsets 0..32, which assumes the pubkey is exactly 32 bytes; decode
        // always reads 32.
        rec.createdBy.bytes.copyInto(value)
        var flags = 0
        if (rec.ttlSeconds != null) flags = flags or HAS_TTL
        if (rec.ttlDeadlineSecs != null) flags = flags or HAS_DEADLINE
        if (rec.archivedAtSecs != null) flags = flags or ARCHIVED
        value[32] = flags.toByte()
        var cursor = 33
        // Optional fields are written in bit order (ttl, deadline, archived), and decode must read
        // them in the same order or every later offset shifts.
        if (rec.ttlSeconds != null) {
            putU32(value, cursor, rec.ttlSeconds)
            cursor += 4
        }
        if (rec.ttlDeadlineSecs != null) {
            putU64(value, cursor, rec.ttlDeadlineSecs.toULong())
            cursor += 8
        }
        if (rec.archivedAtSecs != null) {
            putU64(value, cursor, rec.archivedAtSecs.toULong())
            cursor += 8
        }
        // channelType takes whatever remains, so an empty string encodes to no trailing bytes.
        typeBytes.copyInto(value, cursor)
        return value
    }

    fun decode(value: ByteArray): GroupExtRecord {
        val createdBy = PubKey(value.copyOfRange(0, 32))
        // Masking with 0xFF keeps the flag byte unsigned, so a set high bit cannot sign-extend
        // into the tested bits.
        val flags = value[32].toInt() and 0xFF
        var cursor = 33
        val ttlSeconds = if (flags and HAS_TTL != 0) {
            val ttl = getU32(value, cursor)
            cursor += 4
            ttl
        } else {
            null
        }
        val ttlDeadlineSecs = if (flags and HAS_DEADLINE != 0) {
            val v = getU64(value, cursor)
            cursor += 8
            v
        } else {
            null
        }
        val archivedAtSecs = if (flags and ARCHIVED != 0) {
            val v = getU64(value, cursor)
            cursor += 8
            v
        } else {
            null
        }
        // Decoding runs to the value's end, so any trailing bytes are read as part of channelType.
        val channelType = value.decodeToString(cursor, value.size)
        return GroupExtRecord(createdBy, channelType, ttlSeconds, ttlDeadlineSecs, archivedAtSecs)
    }
}
