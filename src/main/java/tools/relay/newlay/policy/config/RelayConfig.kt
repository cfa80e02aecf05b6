package tools.relay.newlay.policy.config

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.CostWeights
import tools.relay.newlay.policy.Defaults
import tools.relay.newlay.policy.LimitProfile
import tools.relay.newlay.policy.Tier

/**
 * Full relay configuration. The relay settings are required; everything else may be defaulted,
 * including the whole `[hooks]` section.
 */
data class RelayConfig(
    val relay: RelaySettings,
    val limitsMessageEnabled: Boolean = true,
    /** Tier used for an unassigned pubkey (default `"anon"`). */
    val defaultTier: String = DEFAULT_TIER_NAME,
    /** Proof-of-work bump step for unassigned pubkeys (0 = no bump). */
    val powBumpStep: Int = 0,
    /** The base limit profile. */
    val baseProfile: LimitProfile = Defaults.profile,
    /** Cost weights for the limits. */
    val costWeights: CostWeights = CostWeights(),
    /** Tier name → spec. */
    val tiers: Map<String, TierSpec> = emptyMap(),
    /** Pubkey → tier name. */
    val assignments: Map<PubKey, String> = emptyMap(),
    /** ACL rules. */
    val aclRules: List<AclRule> = emptyList(),
    val resetRuntimeTiers: String? = null,
    val wot: WotSettings = WotSettings.DISABLED,
    val nip43: Nip43Settings = Nip43Settings(),
    val nip29: Nip29Settings = Nip29Settings.DISABLED,
    val spider: SpiderSettings = SpiderSettings.DISABLED,
    val cordn: CordnSettings = CordnSettings.DISABLED,
    val blossom: BlossomSettings = BlossomSettings(),
    val buzz: BuzzSettings = BuzzSettings.DISABLED,
    val bridge: BridgeSettings = BridgeSettings.DISABLED,
    val media: MediaSettings = MediaSettings.DISABLED,
    val git: GitSettings = GitSettings.DISABLED,
    val nip05: Nip05Settings = Nip05Settings.DISABLED,
    val hooks: HooksSettings = HooksSettings.DISABLED,
    val search: SearchSettings = SearchSettings(),
    val ipGate: IpGateSettings = IpGateSettings.DEFAULT,
    val wotExemptLimits: WotExemptLimits = WotExemptLimits.DEFAULT,
    val log: LogSettings = LogSettings.DEFAULT,
    val status: StatusSettings = StatusSettings.DEFAULT,
) {
    /** The configured tiers, then the reserved `banned` tier, plus `allowed` unless it is configured. */
    fun toTiers(): List<Tier> {
        // Built fresh on each call, so changes to the reserved tier constants show up in every
        // result.
        val out = buildList<Tier> {
            // Configured tiers keep the map's iteration order and come before the reserved ones.
            tiers.forEach { (name, spec) -> add(Tier(name, spec.rank, spec.profile)) }
            add(BANNED_TIER)
        }
        // A configured "allowed" tier replaces the built-in one, so the result never holds two
        // tiers with that name; "banned" is always appended, even when a tier of that name is
        // configured.
        return if (ALLOWED_TIER_NAME in tiers) out else out + ALLOWED_TIER
    }

    companion object {
        /** Reserved tier names. */
        const val BANNED_TIER_NAME: String = "banned"
        const val ALLOWED_TIER_NAME: String = "allowed"
        /**
         * Must name a tier present in toTiers() to resolve unassigned pubkeys; this default is not
         * added automatically.
         */
        const val DEFAULT_TIER_NAME: String = "anon"

        /**
         * Rank -1 and a profile built with both flags false; this tier is added regardless of the
         * configured tiers.
         */
        val BANNED_TIER = Tier(BANNED_TIER_NAME, -1, LimitProfile(false, false))
        /**
         * Fallback used only when no tier named "allowed" is configured; rank 1 and both profile
         * flags true.
         */
        val ALLOWED_TIER = Tier(ALLOWED_TIER_NAME, 1, LimitProfile(true, true))

        /** `[buzz]` filter cap. */
        const val BUZZ_MAX_FILTERS: Int = 100

        /** `[buzz]` max subscription-id length. */
        const val BUZZ_MAX_SUB_ID_LENGTH: Int = 256
    }
}
