/*
 * Event parse outcome: the event, a rejection reason, or declared and computed ids that differ.
 */
package tools.relay.newlay.core.codec

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId

sealed class ParseResult {
    class Ok(val event: Event) : ParseResult()
    class Malformed(val reason: String) : ParseResult()
    class IdMismatch(val declared: EventId, val computed: EventId) : ParseResult()
}
