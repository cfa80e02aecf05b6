package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.RejectPrefix

/** REQ authorization decision. */
public sealed class ReqDecision {
    /** Proceed with these (possibly narrowed) filters. */
    public class Accept(
        public val filters: List<Filter>,
    ) : ReqDecision()

    /** Deny the REQ with a `CLOSED` reply. */
    public class Closed(
        public val prefix: RejectPrefix,
        public val message: String,
    ) : ReqDecision() {
        /**
         * Builds the CLOSED reason text from prefix and message, as the Restricted rejection
         * elsewhere does.
         */
        public fun wire(): String = prefix.format(message)
    }
}
