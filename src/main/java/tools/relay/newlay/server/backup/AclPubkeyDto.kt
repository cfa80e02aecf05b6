package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable

/** All ACL assignments of one pubkey (hex). */
@Serializable
internal class AclPubkeyDto(
    val pubkey: String,
    val assignments: List<AclAssignmentDto>,
)
