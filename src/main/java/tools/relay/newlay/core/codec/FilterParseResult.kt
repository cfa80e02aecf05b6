/*
 * Outcome of strict filter parsing: either the parsed Filter or a readable rejection reason.
 */
package tools.relay.newlay.core.codec

import tools.relay.newlay.core.Filter

/** Strict parse result. */
sealed class FilterParseResult {
    class Ok(val filter: Filter) : FilterParseResult()
    class Malformed(val reason: String) : FilterParseResult()
}
