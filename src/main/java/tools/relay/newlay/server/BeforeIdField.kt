package tools.relay.newlay.server

import tools.relay.newlay.core.EventId

/**
 * A decoded `before_id` filter value (keyset cursor). Malformed input is represented
 * explicitly rather than coerced to "no cursor".
 */
internal sealed class BeforeIdField {
    data object Absent : BeforeIdField()
    /**
     * Malformed is kept apart from Absent so that a bad cursor is never read as a request for the
     * newest page.
     */
    data object Malformed : BeforeIdField()
    class Valid(val id: EventId) : BeforeIdField()
}
