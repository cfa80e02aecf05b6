package tools.relay.newlay.policy.config

import tools.relay.newlay.core.PubKey

/**
 * Resolved, in-memory WoT configuration.
 *
 * By default WoT is disabled: [enabled] and [gateWrites] are `false` and
 * no tier rules or exempt kinds are set.
 */
data class WotSettings(
    val enabled: Boolean = false,
    val primaryObserver: PubKey? = null,
    val spamInfluenceCutoff: Double = DEFAULT_SPAM_INFLUENCE_CUTOFF,
    val tierRules: List<WotTierRuleSpec> = emptyList(),
    val gateWrites: Boolean = false,
    val gateWritesExemptKinds: Set<Int> = emptySet(),
) {
    /**
     * DISABLED equals WotSettings(), so comparing resolved settings to it detects an all-default
     * configuration.
     */
    companion object {
        /** Settings with every default, i.e. WoT turned off. */
        val DISABLED: WotSettings = WotSettings()

        /**
         * Default for spamInfluenceCutoff when a WotSettings is built without one, so DISABLED and
         * every unset construction share this value.
         */
        const val DEFAULT_SPAM_INFLUENCE_CUTOFF: Double = 0.02
    }
}
