package tools.relay.newlay.policy

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.acl.RelayMeta
import tools.relay.newlay.policy.config.RelayConfig

/**
 * Immutable ACL snapshot. The hot policy path reads a snapshot; it never parses config.
 * Construct once per config generation and publish it through [AclSnapshotHolder]. Pure ranked-tier
 * evaluator: no I/O, no concurrency, no clocks.
 */
class AclSnapshot(
    tiers: List<Tier>,
    assignments: Map<PubKey, String>,
    defaultTierName: String,
    /** Banned event ids. Defaults empty. */
    val bannedEventIds: Set<EventId> = emptySet(),
    /** Kind allowlist; empty = allow all. */
    val allowedKinds: Set<Int> = emptySet(),
    /** Blocked source IPs; empty = disabled. */
    val blockedIps: Set<String> = emptySet(),
    /** Relay-operator metadata carried with the snapshot. */
    val relayMeta: RelayMeta = RelayMeta(),
) {
    /**
     * On duplicate tier names the last tier in the list wins.
     */
    val tiersByName: Map<String, Tier> = tiers.associateBy { it.name }
    /** The tier anonymous actors and unassigned members resolve to.
     *  If [defaultTierName] doesn't resolve, fall back to a synthetic rank-0 tier with default
     *  limits rather than throwing. */
    private val defaultTier: Tier = tiersByName[defaultTierName] ?: Tier(defaultTierName, rank = 0, LimitProfile())
    /**
     * An assignment naming an unknown tier resolves to the default tier instead of failing the
     * whole snapshot.
     */
    private val assigned: Map<PubKey, Tier> = assignments
        .mapValues { (_, name) -> tiersByName[name] ?: defaultTier }

    /** Resolve [pubkey] to their tier — assigned tier for members, default tier otherwise. */
    fun resolve(pubkey: PubKey): Tier = assigned[pubkey] ?: defaultTier

    /** The tier for a connection that has not proven any pubkey (anonymous). */
    fun resolveAnonymous(): Tier = defaultTier

    /** The pubkeys bound to a tier with non-negative rank other than the default tier. */
    fun memberPubkeys(): Set<PubKey> = assigned
        .filter { (_, tier) -> tier.rank >= 0 && tier.name != defaultTier.name }
        .keys.toSet()

    /** True if [id] is banned. */
    fun isEventBanned(id: EventId): Boolean = bannedEventIds.isNotEmpty() && id in bannedEventIds

    /** True if [kind] passes the kind allowlist. Empty allowlist = open. */
    fun kindAllowed(kind: Int): Boolean = allowedKinds.isEmpty() || kind in allowedKinds

    /** True if [ip] is blocked. Empty = disabled. */
    fun isIpBlocked(ip: String): Boolean = blockedIps.isNotEmpty() && ip in blockedIps

    /**
     * Banned ids, allowed kinds and blocked IPs are left empty here, so a snapshot from this path
     * bans nothing, allows every kind and blocks no IP.
     */
    companion object {
        /** Build a snapshot from a [RelayConfig] with empty sets and default relay metadata. */
        fun fromConfig(config: RelayConfig): AclSnapshot =
            AclSnapshot(config.toTiers(), config.assignments, config.defaultTier)
    }
}
