package tools.relay.newlay.core.search

/** A `key:value` word lifted out of a NIP-50 search query. */
data class SearchExtension(val key: String, val value: String)
