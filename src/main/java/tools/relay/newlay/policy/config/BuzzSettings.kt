package tools.relay.newlay.policy.config

import tools.relay.newlay.core.PubKey

/**
 * Buzz ephemeral-overlay config.
 *
 * The overlay is disabled by default, while [pairingEnabled] defaults to
 * true and separately gates the pairing listener.
 *
 * [ephemeralTtlOverride], when non-null, overrides the per-kind TTLs for
 * the overlay. [reaperIntervalSecs] is the GC sweep cadence.
 */
data class BuzzSettings(
    val enabled: Boolean = false,
    val owner: PubKey? = null,
    val requireMembership: Boolean = false,
    val pairingEnabled: Boolean = true,
    val pairingRelayUrl: String? = null,
    val ephemeralTtlOverride: Int? = null,
    val reaperIntervalSecs: Long = 60,
    val huddleAudio: Boolean = true,
    val huddleMaxPeers: Int = 25,
) {
    /**
     * DISABLED equals the default instance: overlay off, but pairingEnabled still true, so callers
     * checking only pairingEnabled would still see it on.
     */
    companion object { val DISABLED = BuzzSettings() }
}
