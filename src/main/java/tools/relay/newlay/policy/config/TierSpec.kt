package tools.relay.newlay.policy.config

import tools.relay.newlay.policy.LimitProfile

/**
 * Tier entry pairing a rank with its LimitProfile.
 */
data class TierSpec(val rank: Int, val profile: LimitProfile)
