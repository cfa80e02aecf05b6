package tools.relay.newlay.server

import kotlinx.serialization.Serializable
import tools.relay.newlay.policy.LimitProfile

/** Wire shape for one access tier: its rank and limit profile. */
@Serializable
internal data class TierDto(val rank: Int, val profile: LimitProfile)
