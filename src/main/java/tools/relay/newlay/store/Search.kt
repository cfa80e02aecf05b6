package tools.relay.newlay.store

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.search.Tokenizer

/**
 * UTF-8 bytes of the token, so key order is byte order, not locale collation.
 */
internal fun searchTermKey(token: String): ByteArray = token.encodeToByteArray()

/** The AND-terms of [filter]'s `search`, or null if absent or without terms. */
public fun searchTermsOrNull(filter: Filter): Set<String>? {
    val s = filter.search ?: return null
    val terms = Tokenizer.tokenizeQuery(s).terms
    // A search made only of extensions or stopwords yields null, treated as no text search.
    return terms.takeIf { it.isNotEmpty() }
}

/** The query's token roles, or null if `search` is absent or contributes no terms. */
public fun searchQueryOrNull(filter: Filter): SearchQuery? {
    val s = filter.search ?: return null
    val tokens = Tokenizer.tokenizeQuery(s)
    if (tokens.terms.isEmpty()) return null
    if (!filter.searchPrefix || tokens.trailingTerms.isEmpty()) return SearchQuery(tokens.terms, emptySet())
    // Trailing terms move to prefix matching and are excluded from exact terms to avoid requiring
    // a whole-word match.
    return SearchQuery(tokens.terms - tokens.trailingTerms, tokens.trailingTerms)
}
