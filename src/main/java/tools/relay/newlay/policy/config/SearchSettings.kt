package tools.relay.newlay.policy.config

/**
 * `[search]` block: the event kinds that are indexed for search.
 *
 * Defaults to kind 0 (profile metadata), kind 1 (short-text notes) and
 * kind 30023 (long-form articles).
 */
data class SearchSettings(
    val indexedKinds: Set<Int> = DEFAULT_INDEXED_KINDS,
) {
    companion object {
        /**
         * Shared by the constructor default, so every defaulted instance indexes these three
         * kinds.
         */
        val DEFAULT_INDEXED_KINDS: Set<Int> = setOf(0, 1, 30023)
    }
}
