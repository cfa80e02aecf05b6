package tools.relay.newlay.core.search

/**
 * Terms and extensions are disjoint: a word matching the extension pattern never adds to the
 * terms.
 */
data class QueryTokens(
    val terms: Set<String>,
    val extensions: List<SearchExtension>,
    /**
     * A subset of [terms] contributed by the literal last plaintext
     * whitespace-delimited word of the query — i.e. the one currently being
     * typed. Extension tokens (e.g. `mode:solo`) are never taken as that word.
     * Empty when the query has no plaintext word.
     */
    val trailingTerms: Set<String> = emptySet(),
)
