package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.toHex

/**
 * The canonical `events` value layout:
 *
 * ```
 * version(1) | flags(1) | kind(2 BE) | createdAt(8 BE) | pubkey(32) | expires(8 BE) |
 * tagTableLen(2 BE) | jsonLen(4 BE) | tagTable | json
 * ```
 *
 * - **tagTable**: `tagCount(2 BE)` then, per tag, `letter(1) | marker(1) | valueLen(1)
 *   | value`. The marker distinguishes a raw 32-byte value (a 64-char hex string) from
 *   UTF-8 (everything else).
 * - **json** is the event's verbatim JSON bytes.
 * - **flags** bit 0: a non-zero `expires` value is present;
 *   bit 1: the event was also indexed in the `search_term` store.
 */
internal object EventRecord {
    const val VERSION = 1
    /**
     * Header totals 58 bytes: 1+1+2+8+32+8+2+4, which is where the tag table starts.
     */
    const val HEADER_SIZE = 1 + 1 + 2 + 8 + 32 + 8 + 2 + 4

    const val FLAG_HAS_EXPIRATION = 0x01
    const val FLAG_SEARCH_INDEXED = 0x02

    const val MARKER_RAW32 = 0
    const val MARKER_UTF8 = 1

    /** Indexed tag values longer than this (in bytes) are truncated in the inline table. */
    const val MAX_TAG_VALUE_BYTES = 255

    /**
     * marker is MARKER_RAW32 or MARKER_UTF8; bytes holds at most 255 bytes so its length fits the
     * one-byte valueLen field.
     */
    class EncodedTagValue(val marker: Int, val bytes: ByteArray)

    /**
     * Encodes [event] and its verbatim [Event.rawJson] into a record. Throws
     * [IllegalArgumentException] when the event has no verbatim JSON to store.
     *
     * @param event The event to encode; must carry a non-null [Event.rawJson].
     * @param searchIndexed Whether the event was indexed in the `search_term` store.
     * @return The encoded record bytes.
     */
    fun encode(event: Event, searchIndexed: Boolean): ByteArray {
        val json = requireNotNull(event.rawJson) { "event must carry verbatim rawJson to be stored" }
            .encodeToByteArray()
        val tagTable = encodeTagTable(event.tags)
        /**
         * The tag-table length is stored as a u16 at offset 52, so it cannot exceed 65535 bytes.
         */
        require(tagTable.size <= 0xFFFF) { "tag table too large" }
        /**
         * Zero stands for no expiration, so an explicit expiration of 0 is also stored as absent.
         */
        val expires = event.expiration ?: 0L
        val out = ByteArray(HEADER_SIZE + tagTable.size + json.size)
        out[0] = VERSION.toByte()
        val flags = (if (expires != 0L) FLAG_HAS_EXPIRATION else 0) or
            (if (searchIndexed) FLAG_SEARCH_INDEXED else 0)
        out[1] = flags.toByte()
        putU16(out, 2, event.kind)
        /**
         * Offsets follow the header layout: kind at 2, createdAt at 4, pubkey 12..43, expires at
         * 44, tagLen at 52, jsonLen at 54.
         */
        putU64(out, 4, event.createdAt.toULong())
        event.pubkey.bytes.copyInto(out, 12)
        putU64(out, 44, expires.toULong())
        putU16(out, 52, tagTable.size)
        putU32(out, 54, json.size)
        tagTable.copyInto(out, 58)
        json.copyInto(out, HEADER_SIZE + tagTable.size)
        return out
    }

    /** Reads the event kind from a record's fixed offset. */
    fun kind(rec: ByteArray): Int = getU16(rec, 2)

    /** Reads the event `created_at` from a record's fixed offset. */
    fun createdAt(rec: ByteArray): Long = getU64(rec, 4)

    /** Reads the author pubkey from a record's fixed offset. */
    fun pubkey(rec: ByteArray): PubKey = PubKey(rec.copyOfRange(12, 44))

    /** Reads one pubkey byte at [offset] within the 32-byte pubkey region. */
    fun pubkeyByteAt(rec: ByteArray, offset: Int): Int = rec[12 + offset].toInt() and 0xFF

    /** Returns the `expires` seconds, or null when the event carries none. */
    fun expiration(rec: ByteArray): Long? =
        if (rec[1].toInt() and FLAG_HAS_EXPIRATION != 0) getU64(rec, 44) else null

    /** Whether this event was also indexed in the `search_term` store. */
    fun isSearchIndexed(rec: ByteArray): Boolean = rec[1].toInt() and FLAG_SEARCH_INDEXED != 0

    /** The verbatim event JSON. */
    fun json(rec: ByteArray): String {
        val tagLen = getU16(rec, 52)
        val jsonLen = getU32(rec, 54)
        // JSON follows the tag table, e.g. a 40-byte table puts the JSON at 58+40 = 98.
        return rec.decodeToString(HEADER_SIZE + tagLen, HEADER_SIZE + tagLen + jsonLen)
    }

    /**
     * Walks a record's tag table, invoking [visit] for each tag with the letter, value
     * marker, and the value's byte array, offset and length (a live view — copy if
     * retained). Returning `true` stops the walk early.
     *
     * @param rec The raw event record.
     * @param visit Called for each tag; return `true` to stop iteration early.
     */
    fun forEachTag(
        rec: ByteArray,
        visit: (letter: Char, marker: Int, value: ByteArray, valueOff: Int, valueLen: Int) -> Boolean,
    ) {
        val tagLen = getU16(rec, 52)
        if (tagLen == 0) return
        val count = getU16(rec, HEADER_SIZE)
        var p = HEADER_SIZE + 2
        val tableEnd = HEADER_SIZE + tagLen
        for (i in 0 until count) {
            // Stops quietly on a truncated table instead of reading past its end into the JSON
            // bytes.
            if (p + 3 > tableEnd) return
            val letter = (rec[p].toInt() and 0xFF).toChar()
            val marker = rec[p + 1].toInt() and 0xFF
            val valueLen = rec[p + 2].toInt() and 0xFF
            p += 3
            if (p + valueLen > tableEnd) return
            if (visit(letter, marker, rec, p, valueLen)) return
            p += valueLen
        }
    }

    /**
     * Membership test against the inline tag table: is `["<letter>", value]` present in
     * the record?
     *
     * @param rec The raw event record.
     * @param letter The single-character tag name to match.
     * @param value The tag value to match.
     * @return `true` if the record carries `["<letter>", value]`.
     */
    fun hasTagValue(rec: ByteArray, letter: Char, value: String): Boolean {
        // The needle is encoded exactly as stored, so a 64-char hex value matches its raw 32-byte
        // form and a long value matches its truncated prefix.
        val needle = encodeTagValue(value)
        val tagLen = getU16(rec, 52)
        if (tagLen == 0) return false
        val count = getU16(rec, HEADER_SIZE)
        var p = HEADER_SIZE + 2
        val tableEnd = HEADER_SIZE + tagLen
        repeat(count) {
            if (p + 3 > tableEnd) return false
            val tagLetter = (rec[p].toInt() and 0xFF).toChar()
            val marker = rec[p + 1].toInt() and 0xFF
            val valueLen = rec[p + 2].toInt() and 0xFF
            p += 3
            if (p + valueLen > tableEnd) return false
            if (
                tagLetter == letter && marker == needle.marker && valueLen == needle.bytes.size &&
                regionEquals(rec, p, needle.bytes)
            ) {
                return true
            }
            p += valueLen
        }
        return false
    }

    /** The `(marker, truncated-bytes)` encoding of a tag's first value. */
    fun encodeTagValue(value: String): EncodedTagValue {
        // Only a 64-char string that decodes as strict hex becomes raw 32 bytes; anything else
        // stays UTF-8.
        if (value.length == 64) {
            val raw = value.hexToBytesStrict()
            if (raw != null) return EncodedTagValue(MARKER_RAW32, raw)
        }
        var bytes = value.encodeToByteArray()
        // Truncation may split a multi-byte UTF-8 character, so decoding can differ from the
        // original text.
        if (bytes.size > MAX_TAG_VALUE_BYTES) bytes = bytes.copyOf(MAX_TAG_VALUE_BYTES)
        return EncodedTagValue(MARKER_UTF8, bytes)
    }

    /** Decodes a tag value back to text (raw-32 → hex). */
    fun decodeTagValueForDebug(marker: Int, bytes: ByteArray, from: Int, len: Int): String =
        if (marker == MARKER_RAW32) bytes.copyOfRange(from, from + len).toHex()
        else bytes.decodeToString(from, from + len)

    private fun encodeTagTable(tags: List<List<String>>): ByteArray {
        val entries = ArrayList<Triple<Char, Int, ByteArray>>()
        var size = 2
        for (tag in tags) {
            // Only tags with a single ASCII letter as name and at least one value are kept; only
            // the first value is recorded.
            if (tag.size < 2) continue
            val letter = tag[0]
            if (letter.length != 1) continue
            val lc = letter[0]
            if (!((lc in 'a'..'z') || (lc in 'A'..'Z'))) continue
            val enc = encodeTagValue(tag[1])
            entries.add(Triple(lc, enc.marker, enc.bytes))
            size += 3 + enc.bytes.size
        }
        val out = ByteArray(size)
        putU16(out, 0, entries.size)
        var p = 2
        for ((letter, marker, bytes) in entries) {
            out[p] = letter.code.toByte()
            out[p + 1] = marker.toByte()
            // The length is at most 255 after truncation, so the cast to a byte does not lose it.
            out[p + 2] = bytes.size.toByte()
            bytes.copyInto(out, p + 3)
            p += 3 + bytes.size
        }
        return out
    }

    private fun regionEquals(rec: ByteArray, at: Int, needle: ByteArray): Boolean {
        for (i in needle.indices) if (rec[at + i] != needle[i]) return false
        return true
    }
}
