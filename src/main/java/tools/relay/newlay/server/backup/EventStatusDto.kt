package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable

/**
 * Ban status of an event id; [reason] is optional and omitted when null.
 */
@Serializable
internal class EventStatusDto(
    val id: String,
    val banned: Boolean,
    val reason: String? = null,
)
