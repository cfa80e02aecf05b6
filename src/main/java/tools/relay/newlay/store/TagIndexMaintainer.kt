package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Owns the `idx_tag` sub-index.
 *
 * Reads tag identity from the tags section of the stored record (the `events` value), whose
 * entries are `[u8 name][u8 info][u8 valueLen][value]`, and dedups value keys per event.
 *
 * Stored value: the posting encoded from the event's `created_at` and id.
 */
class TagIndexMaintainer(private val dbs: Databases) : IndexMaintainer {

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        val posting = Posting.encode(event.createdAt, event.id)
        // Offsets are fixed by the record layout: tag section length at 52, tag count at 58, first
        // entry at 60; an empty section means no tag keys.
        val tagsLen = getU16(record, 52) // length of the tags section, which starts at offset 58
        if (tagsLen == 0) return
        val tagCount = getU16(record, 58)
        // secEnd bounds every entry, so a truncated or inconsistent record stops the walk instead
        // of reading past the section.
        val secEnd = tagsLen + 58
        var pos = 60 // entries start after the u16 tag count
        var seen: HashSet<ByteArrayKey>? = null // within-event dedup of value keys
        var i = 0
        while (i < tagCount) {
            val valueOff = pos + 3
            // The three-byte header must fit inside the section before its bytes are read.
            if (valueOff > secEnd) return
            val name = (record[pos].toInt() and 0xFF).toChar()
            val info = record[pos + 1].toInt() and 0xFF
            val valueLen = record[pos + 2].toInt() and 0xFF
            pos = valueOff + valueLen
            // A value running past secEnd ends the walk; tags already indexed stay indexed.
            if (pos > secEnd) return
            val key = IndexKeys.tagRaw(name.code, info, record, valueOff, valueLen)
            // The set is made lazily so events with no tags allocate nothing.
            val set = seen ?: HashSet<ByteArrayKey>(8).also { seen = it }
            // Duplicate tags in one event would add the same posting twice; only the first
            // occurrence is written.
            if (set.add(ByteArrayKey(key))) {
                txn.putDup(dbs.idxTag, key, posting)
            }
            i++
        }
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        val posting = Posting.encode(event.createdAt, event.id)
        // Uses the same walk and dedup as onStore so removal deletes exactly the keys that storing
        // added.
        forEachTagKey(record) { key -> txn.deleteDup(dbs.idxTag, key, posting) }
    }

    private inline fun forEachTagKey(record: ByteArray, block: (ByteArray) -> Unit) {
        val tagsLen = getU16(record, 52)
        if (tagsLen == 0) return
        val tagCount = getU16(record, 58)
        val secEnd = tagsLen + 58
        var pos = 60
        var seen: HashSet<ByteArrayKey>? = null
        var i = 0
        while (i < tagCount) {
            val valueOff = pos + 3
            if (valueOff > secEnd) return
            val name = (record[pos].toInt() and 0xFF).toChar()
            val info = record[pos + 1].toInt() and 0xFF
            val valueLen = record[pos + 2].toInt() and 0xFF
            pos = valueOff + valueLen
            if (pos > secEnd) return
            val key = IndexKeys.tagRaw(name.code, info, record, valueOff, valueLen)
            val set = seen ?: HashSet<ByteArrayKey>(8).also { seen = it }
            if (set.add(ByteArrayKey(key))) block(key)
            i++
        }
    }
}
