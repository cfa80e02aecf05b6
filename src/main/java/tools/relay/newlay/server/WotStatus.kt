package tools.relay.newlay.server

import tools.relay.newlay.wot.WotSummary

/** A one-shot WoT read: the observer hex, the cutoff, and the summary. */
class WotStatus(
    val observerHex: String,
    val cutoff: Double,
    val summary: WotSummary,
)
