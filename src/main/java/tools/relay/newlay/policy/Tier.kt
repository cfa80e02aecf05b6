package tools.relay.newlay.policy

/**
 * A named access tier: [rank] orders tiers (negative = banned), [profile] overlays the base limits.
 */
data class Tier(
    val name: String,
    val rank: Int,
    val profile: LimitProfile,
)
