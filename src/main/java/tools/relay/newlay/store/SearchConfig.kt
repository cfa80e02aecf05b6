/*
 * Decides per event kind whether search indexing applies; by default only kinds 0, 1 and 30023 are
 * indexed.
 */
package tools.relay.newlay.store

/** Search indexing opt-in by event kind. */
public class SearchConfig(
    public val indexedKinds: Set<Int> = DEFAULT_INDEXED_KINDS,
) {
    public fun indexes(kind: Int): Boolean = kind in indexedKinds

    public companion object {
        public val DEFAULT_INDEXED_KINDS: Set<Int> = setOf(
            0,
            1,
            30023,
        )
    }
}
