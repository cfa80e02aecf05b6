package tools.relay.newlay.core

/**
 * A NIP-01 filter. A null field imposes no constraint. [tags] holds single-letter `#x` filters,
 * [extTags] any other `#name`; [searchPrefix] is NIP-50's `search_mode: prefix`.
 */
data class Filter(
    val ids: List<EventId>? = null,
    val authors: List<PubKey>? = null,
    val kinds: List<Int>? = null,
    val tags: Map<Char, List<String>>? = null,
    val since: Long? = null,
    val until: Long? = null,
    val limit: Int? = null,
    val search: String? = null,
    val searchPrefix: Boolean = false,
    val extTags: Map<String, List<String>>? = null,
) {
    val hasTimeBound: Boolean get() = since != null || until != null

    fun withLimit(n: Int): Filter = copy(limit = n)
}
