/*
 * Matches a token set when it holds every exact term and some token starts with each prefix.
 */
package tools.relay.newlay.store

public class SearchQuery(
    public val exact: Set<String>,
    public val prefixes: Set<String>,
) {
    public fun matches(tokens: Set<String>): Boolean = tokens.containsAll(exact) && prefixes.all { p -> tokens.any { it.startsWith(p) } }
}
