/*
 * Serializable group invite code with its expiry value and remaining use count.
 */
package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable

@Serializable
internal class GroupInviteDto(
    val group: String,
    val code: String,
    val expiresAt: Long,
    val usesRemaining: Int,
)
