/*
 * Models the top-level relay policy configuration as one kotlinx-serializable data class whose
 * properties map to sections and keys.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys: absent nullable sections
 * become null, limits_message, cost_weights and wot use no-argument instances, default_tier is
 * "anon" and pow_bump_step is 0.
 */
@Serializable
data class ConfigToml(
    val relay: RelayToml? = null,
    val limits_message: LimitsMessageToml = LimitsMessageToml(),
    val default_tier: String = "anon",
    val pow_bump_step: Int = 0,
    val cost_weights: CostWeightsToml = CostWeightsToml(),
    val tier: Map<String, TierToml> = emptyMap(),
    val assignment: List<AssignmentToml> = emptyList(),
    val acl_rule: List<AclRuleToml> = emptyList(),
    val acl: AclToml? = null,
    val wot: WotToml = WotToml(),
    val nip43: Nip43Toml? = null,
    val nip29: Nip29Toml? = null,
    val spider: SpiderToml? = null,
    val cordn: CordnToml? = null,
    val blossom: BlossomToml? = null,
    val buzz: BuzzToml? = null,
    val bridge: BridgeToml? = null,
    val media: MediaToml? = null,
    val git: GitToml? = null,
    val nip05: Nip05Toml? = null,
    val hooks: HooksToml? = null,
    val search: SearchToml? = null,
    val ip_gate: IpGateToml? = null,
    val wot_exempt_limits: WotExemptLimitsToml? = null,
    val log: LogToml? = null,
    val status: StatusToml? = null,
)
