package tools.relay.newlay.policy.config

/**
 * GiftWrap deletion posture.
 */
enum class GiftwrapDeletion {
    /** Honor GiftWrap self-deletes. */
    HONOR,

    /** Prevent GiftWrap self-deletes. */
    PREVENT,
}
