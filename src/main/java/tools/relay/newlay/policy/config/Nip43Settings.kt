/*
 * Holds NIP-43 access settings; the member tier defaults to "allowed" and invite limits default to
 * the companion constants.
 */
package tools.relay.newlay.policy.config

/**
 * NIP-43 relay access settings.
 */
data class Nip43Settings(
    val memberTier: String = "allowed",
    val inviteMaxUses: Int = DEFAULT_INVITE_MAX_USES,
    val inviteExpiryHours: Int = DEFAULT_INVITE_EXPIRY_HOURS,
) {
    companion object {
        /**
         * Each invite allows one use unless configured otherwise.
         */
        const val DEFAULT_INVITE_MAX_USES = 1
        const val DEFAULT_INVITE_EXPIRY_HOURS = 48
    }
}
