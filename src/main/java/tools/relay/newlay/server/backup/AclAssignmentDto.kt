package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable

/** One ACL assignment; [source] is the source's priority number. */
@Serializable
internal class AclAssignmentDto(
    val source: Int,
    val tier: String,
    val reason: String? = null,
)
