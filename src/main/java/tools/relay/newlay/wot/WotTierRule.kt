package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

/** Trust → tier mapping: observees the [observer] rates at least [influenceThreshold] get [tier]. */
class WotTierRule(
  val observer: PubKey,
  val influenceThreshold: Double,
  val tier: String,
)
