package tools.relay.newlay.server

/** Which rule decides whether an event is visible to an authenticated reader. */
enum class VisibilityRule {
    /** Gated on `p`-tag mentions. */
    P_TAG_GATED,

    /** The author only; `p`-tag mentions do NOT grant access. */
    AUTHOR_ONLY,

    /** The author plus the `p`-tagged parties. */
    AUTHOR_OR_P_TAG,

    /** Relay moderators only. */
    MODERATOR_ONLY,
}
