/*
 * Records whether an event is banned, with a reason that defaults to null.
 */
package tools.relay.newlay.policy.acl

data class EventStatus(
    val banned: Boolean,
    val reason: String? = null,
)
