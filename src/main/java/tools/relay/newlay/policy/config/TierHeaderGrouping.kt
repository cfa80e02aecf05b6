package tools.relay.newlay.policy.config

/** Groups a sequence of tier header names, keyed by the header name itself. */
class TierHeaderGrouping(private val source: Sequence<String>) : Grouping<String, String> {
    /**
     * Each call starts a fresh pass over the source, so a once-only sequence supports just one
     * grouping operation.
     */
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
