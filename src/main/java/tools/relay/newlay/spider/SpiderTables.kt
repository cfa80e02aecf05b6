package tools.relay.newlay.spider

/* ─── Spider key/value helpers ────────────────────────── */
//
// Fixed-width big-endian key/value helpers. Every multi-byte field is big-endian so LMDB's
// default byte-lexicographic key order is also the natural numeric order — a relay-URL prefix
// scan falls straight out of memcmp.

fun putU64(dst: ByteArray, at: Int, v: Long) {
    var x = v
    // Writes the least significant byte at at+7, so 1L becomes seven zero bytes then 0x01.
    for (i in 7 downTo 0) {
        dst[at + i] = (x and 0xFF).toByte()
        x = x ushr 8
    }
}

fun getU64(src: ByteArray, at: Int): Long {
    var v = 0L
    // Masking each byte with 0xFF stops sign extension from negative bytes.
    for (i in 0..7) v = (v shl 8) or (src[at + i].toLong() and 0xFF)
    return v
}

const val FNV_OFFSET: Long = -3750763034362895579L   // 0xcbf29ce484222325 as signed
const val FNV_PRIME: Long = 1099511628211L            // 0x100000001b3
fun fnv64(text: String, seed: Long = FNV_OFFSET): Long {
    var h = seed
    for (b in text.encodeToByteArray()) {
        // Multiplication wraps silently on overflow, which FNV relies on.
        h = (h xor (b.toLong() and 0xFF)) * FNV_PRIME
    }
    return h
}

/**
 * A 16-byte hash of a relay URL for use as a key-prefix component — FNV-1a 64 of the URL +
 * FNV-1a 64 again under a different seed, concatenated. **Not cryptographic**; only a
 * deterministic, fixed-width prefix.
 */
fun urlHash16(url: String): ByteArray {
    val out = ByteArray(16)
    putU64(out, 0, fnv64(url))
    // The second half is seeded from the first hash, so two URLs share a prefix only if both
    // 64-bit halves collide.
    putU64(out, 8, fnv64(url, fnv64(url) xor 0x100000001B3L))
    return out
}
