package tools.relay.newlay.store

/** Result of a postings query. */
public sealed class PostingsResult {

    /** The full result set, concatenated fixed-size posting records. */
    public class Ok(public val records: ByteArray) : PostingsResult()

    /** The result exceeded the requested maximum. */
    public data object TooBig : PostingsResult()
}
