/*
 * Pairs an event id with an optional reason.
 */
package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.EventId

data class EventEntry(
    val id: EventId,
    val reason: String?,
)
