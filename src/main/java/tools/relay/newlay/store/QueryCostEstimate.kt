package tools.relay.newlay.store

/**
 * Cost estimate for answering a query.
 */
public class QueryCostEstimate(
    /** Whether the query can be answered from the indexes. */
    public val indexed: Boolean,
    /** Sum of estimates across resolved streams. */
    public val estPostings: Long,
    /** Whether the filter constrains time. */
    public val timeBounded: Boolean,
    /** Number of independent posting streams. */
    public val streams: Int,
    /** Filter-supplied limit, if any. */
    public val limit: Int?,
)
