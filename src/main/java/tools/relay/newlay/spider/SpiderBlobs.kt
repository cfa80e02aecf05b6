/*
 * Serializes spider sets and per-relay plans to compact big-endian byte blobs and reads them back.
 * Each format begins with a version byte. The decoders return null on a version mismatch, and
 * runCatching also turns a malformed or truncated blob into null. Plan blobs are stored under keys
 * built by planKey.
 */
package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

internal object SpiderBlobs {

    private const val SET_VERSION = 1
    private const val PLAN_VERSION = 1

    fun encodeSet(set: SpiderSet): ByteArray {
        val out = ArrayList<Byte>(64)
        fun u8(i: Int) { out.add(i.toByte()) }
        fun u16(i: Int) { u8((i ushr 8) and 0xFF); u8(i and 0xFF) }
        fun str(value: String) {
            val b = value.encodeToByteArray()
            u16(b.size); for (x in b) out.add(x)
        }
        u8(SET_VERSION)
        u8(set.replicas)
        u8(if (set.notificationStream) 1 else 0)
        u8(set.maxAuthorsPerFilter)
        u16(set.maxRelays)
        val kinds = set.kinds
        // A null kinds list is written as count 0xFFFF, which keeps it distinct from an empty list
        // (count 0). decodeSet maps 0xFFFF back to null; followSetDTags uses the same convention.
        u16(kinds?.size ?: 0xFFFF)
        kinds?.forEach { u16(it) }
        u16(set.hostnameExcludes.size); set.hostnameExcludes.forEach { str(it) }
        val sets = set.followSetDTags
        u16(sets?.size ?: 0xFFFF)
        sets?.forEach { str(it) }
        return out.toByteArray()
    }

    /**
     * The owner is not in the blob, so the caller passes it in. Fields must be read in exactly the
     * order encodeSet writes them.
     */
    fun decodeSet(owner: PubKey, blob: ByteArray): SpiderSet? = runCatching {
        var p = 0
        fun u8(): Int = blob[p++].toInt() and 0xFF
        fun u16(): Int {
            val hi = u8(); val lo = u8(); return (hi shl 8) or lo
        }
        fun str(): String {
            val n = u16()
            val s = blob.decodeToString(p, p + n)
            p += n
            return s
        }
        if (u8() != SET_VERSION) return null
        val replicas = u8(); val notify = u8() == 1; val authorsPerFilter = u8(); val maxRelays = u16()
        val kinds = u16().takeUnless { it == 0xFFFF }?.let { n -> List(n) { u16() } }
        val excludes = List(u16()) { str() }
        val sets = u16().takeUnless { it == 0xFFFF }?.let { n -> List(n) { str() } }
        SpiderSet(owner, replicas, kinds, notify, excludes, sets, maxRelays, authorsPerFilter)
    }.getOrNull()

    fun planKey(owner: PubKey, relayUrl: String): ByteArray {
        val url = relayUrl.encodeToByteArray()
        // The owner key bytes fill the first 32 bytes and the UTF-8 URL follows, so all keys for
        // one owner share a 32-byte prefix.
        val out = ByteArray(32 + url.size)
        owner.bytes.copyInto(out)
        url.copyInto(out, 32)
        return out
    }

    fun encodePlan(chunks: List<List<PubKey>>): ByteArray {
        // The header is 4 bytes: version, a reserved zero and the chunk count. Each chunk then
        // adds a 2-byte length plus 32 bytes per key. For example, chunks of 3 and 1 keys give 4 +
        // 98 + 34 = 136 bytes.
        val total = 4 + chunks.sumOf { 2 + it.size * 32 }
        val out = ByteArray(total)
        var p = 0
        fun u16(i: Int) { out[p++] = ((i ushr 8) and 0xFF).toByte(); out[p++] = (i and 0xFF).toByte() }
        out[p++] = PLAN_VERSION.toByte(); out[p++] = 0
        u16(chunks.size)
        for (chunk in chunks) {
            u16(chunk.size)
            for (key in chunk) { key.bytes.copyInto(out, p); p += 32 }
        }
        return out
    }

    fun decodePlan(blob: ByteArray): List<List<PubKey>>? = runCatching {
        var p = 0
        fun u16(): Int {
            val hi = blob[p++].toInt() and 0xFF; val lo = blob[p++].toInt() and 0xFF
            return (hi shl 8) or lo
        }
        if (blob[p++].toInt() != PLAN_VERSION) return null
        p++ // reserved
        val chunkCount = u16()
        List(chunkCount) {
            val n = u16()
            List(n) {
                // Each key gets its own 32-byte copy of the blob slice.
                val key = PubKey(blob.copyOfRange(p, p + 32)); p += 32; key
            }
        }
    }.getOrNull()
}
