package tools.relay.newlay.store.buzz

/** Pubkey-scoped moderation state: ban flag with optional expiry, plus a mute deadline. */
data class RestrictionRecord(
    val banned: Boolean = false,
    val banExpiresAt: Long = 0,      // 0 = permanent
    val mutedUntil: Long = 0,        // 0 = unmuted
) {
    /** True while the ban is set and either permanent or not yet expired. */
    fun isBannedAt(nowSeconds: Long): Boolean = banned && (banExpiresAt == 0L || banExpiresAt > nowSeconds)
    /**
     * Returns null once the deadline has passed or when mutedUntil is 0, so 0 never reads as
     * muted.
     */
    fun mutedUntilAt(nowSeconds: Long): Long? = if (mutedUntil > nowSeconds) mutedUntil else null
    /**
     * Ignores banExpiresAt: an unbanned record with a stale expiry still counts as empty.
     */
    val isEmpty: Boolean get() = !banned && mutedUntil == 0L
}
