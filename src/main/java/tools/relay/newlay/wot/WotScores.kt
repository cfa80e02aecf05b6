package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

/**
 * Byte codecs of the solver-namespace tables. Pure and DB-free.
 *
 * `wot_scores` — key: **64 bytes, no separator**: observer pubkey `[32]` + observee pubkey `[32]`.
 * Value: **32 bytes** — influence, average_score, confidence, input as f64.
 * `wot_meta` — value: 16 bytes — rounds (4 bytes), updated_at (8 bytes), user_count (4 bytes).
 */
public object WotScores {
    public const val SCORE_SIZE: Int = 32
    public const val META_SIZE: Int = 16

    /** `wot_scores` composite key (64 bytes). */
    public fun scoreKey(observer: PubKey, observee: PubKey): ByteArray =
        ByteArray(64).also {
            // The observer fills bytes 0–31 and the observee 32–63, so keys sharing an observer
            // share a 32-byte prefix.
            observer.bytes.copyInto(it, 0)
            observee.bytes.copyInto(it, 32)
        }

    /**
     * The field order influence, averageScore, confidence, input at offsets 0, 8, 16, 24 must
     * match decodeScore exactly.
     */
    public fun encodeScore(scorecard: Scorecard): ByteArray =
        ByteArray(SCORE_SIZE).also {
            putF64(it, 0, scorecard.influence)
            putF64(it, 8, scorecard.averageScore)
            putF64(it, 16, scorecard.confidence)
            putF64(it, 24, scorecard.input)
        }

    /** `observer`/`observee` come from the decoded [scoreKey] bytes; width is checked here. */
    public fun decodeScore(observer: PubKey, observee: PubKey, value: ByteArray): Scorecard {
        // A width mismatch throws rather than decoding a partial row.
        require(value.size == SCORE_SIZE) { "wot_scores value must be $SCORE_SIZE bytes, got ${value.size}" }
        return Scorecard(observer, observee, getF64(value, 0), getF64(value, 8), getF64(value, 16), getF64(value, 24))
    }

    public fun encodeMeta(meta: WotMeta): ByteArray =
        ByteArray(META_SIZE).also {
            // Layout is rounds at 0, updatedAtSeconds at 4, userCount at 12; 4 + 8 + 4 gives
            // META_SIZE 16.
            putI32(it, 0, meta.rounds)
            putI64(it, 4, meta.updatedAtSeconds)
            putI32(it, 12, meta.userCount)
        }

    public fun decodeMeta(value: ByteArray): WotMeta {
        require(value.size == META_SIZE) { "wot_meta value must be $META_SIZE bytes, got ${value.size}" }
        return WotMeta(getI32(value, 0), getI64(value, 4), getI32(value, 12))
    }
}
