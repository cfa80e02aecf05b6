package tools.relay.newlay.store

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey

/** Meta key holding the tokenizer version. */
public const val META_TOKENIZER_VERSION_KEY: String = "tokenizer_version"

/** Meta key holding the last committed sequence number. */
public const val META_COMMIT_SEQ_KEY: String = "commit_seq"

/** `del_ids` key: `pubkey(32) + eventId(32)`. */
public fun delIdsKey(pubkey: PubKey, id: EventId): ByteArray {
    // Fixed 64-byte key: pubkey in bytes 0..31, event id in bytes 32..63.
    val key = ByteArray(32 + 32)
    pubkey.bytes.copyInto(key, 0)
    id.bytes.copyInto(key, 32)
    return key
}

/** `del_addr` key: same layout as [IndexKeys.param]. */
public fun delAddrKey(pubkey: PubKey, kind: Int, dValue: String): ByteArray =
    IndexKeys.param(pubkey, kind, dValue)

/** `idx_expire` key: `expires(u64) + eventId(32)`. */
public fun idxExpireKey(expiration: Long, id: EventId): ByteArray =
    ByteArray(8 + 32).also {
        // Big-endian expiration first, so keys sort by expiry time and then by id, letting a range
        // scan stop at the current time.
        putU64(it, 0, expiration.toULong())
        id.bytes.copyInto(it, 8)
    }
