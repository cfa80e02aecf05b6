package tools.relay.newlay.store.group

/**
 * One stored group invite: its expiry time and how many uses it has left.
 */
data class GroupInviteRecord(
    val expiresAt: Long,
    val usesRemaining: Int,
)
