package tools.relay.newlay.policy.config

/**
 * NIP-29 relay-based groups settings.
 */
data class Nip29Settings(
    val enabled: Boolean = false,
    val allowUnmanaged: Boolean = true,
    /** Reject managed writes that don't carry `previous` tags. */
    val requirePrevious: Boolean = false,
    /** Minimum number of `previous` tags when `requirePrevious` is true. */
    val minPreviousRefs: Int = 3,
    /**
     * When true, suppress the no-forks rule (still accept writes whose
     * `previous` doesn't resolve to a recent event).
     */
    val acceptForks: Boolean = false,
    /** `created_at` slack window for previous-tag validation, seconds. */
    val latePublicationWindowSecs: Long = 3600L,
    /** Defaults applied to newly created groups. */
    val defaultPrivate: Boolean = false,
    val defaultClosed: Boolean = false,
    val defaultRestricted: Boolean = false,
    val inviteMaxUses: Int = 100,
    val inviteExpiryHours: Int = 48,
) {
    /**
     * `DISABLED` equals a default-constructed instance, so `enabled` is false and managed writes
     * need no `previous` tags.
     */
    companion object {
        /**
         * Data class equality means any `Nip29Settings()` compares equal to this value.
         */
        val DISABLED = Nip29Settings()
    }
}
