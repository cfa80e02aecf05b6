/*
 * Holds the observer and influence cutoff that WotSpamOracle reads on each spam check.
 */
package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

/**
 * A null primaryObserver means nothing is judged spam.
 */
public data class WotSpamSettings(
    val primaryObserver: PubKey?,
    val influenceCutoff: Double,
)
