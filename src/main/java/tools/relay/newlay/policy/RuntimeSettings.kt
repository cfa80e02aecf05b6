package tools.relay.newlay.policy

import tools.relay.newlay.policy.config.GiftwrapDeletion
import tools.relay.newlay.policy.config.ReadPrivacy
import tools.relay.newlay.policy.config.RelayConfig
import tools.relay.newlay.policy.config.SpiderOwnerSpec
import tools.relay.newlay.policy.config.SpiderSettings

/**
 * An in-memory snapshot of the runtime-tunable slice of [RelayConfig] — per-IP caps,
 * NIP-29 invite defaults, WoT scoring/gates, log level, the spider's identity (owners + crawling
 * knobs), and the giftwrap read-gate — held in a [RuntimeSettingsHolder].
 */
data class RuntimeSettings(
    val ipCaps: IpCaps,
    val nip29Invites: Nip29InviteDefaults,
    val wot: WotRuntime,
    val logLevel: String,
    val wotEnabled: Boolean,
    val wotComputeEnabled: Boolean,
    val wotGateWrites: Boolean,
    val wotGateWritesExemptKinds: Set<Int>,
    /** Whether the spider configuration is active. */
    val spiderEnabled: Boolean,
    /** The configured spider owners. */
    val spiderOwners: List<SpiderOwnerSpec>,
    /** Bootstrap relay URLs the spider crawls from. */
    val spiderSeedRelays: List<String>,
    /** Backfill window in days. */
    val spiderBackfillDays: Int,
    /** Minimum seconds between retries of a failed spider fetch. */
    val spiderRetryCooldownSecs: Long,
    /** Spider auth key, or `null`. */
    val spiderAuthKey: String?,
    /** `true` unless the relay's read privacy is `open`. */
    val giftwrapReadGated: Boolean,
    /** `true` only for `recipient_or_author_gated` read privacy. */
    val giftwrapAuthorCanRead: Boolean,
    /** `true` iff the relay's giftwrap deletion mode is `prevent`. */
    val giftwrapDeletionPrevented: Boolean,
    /** The relay's configured giftwrap kind set. */
    val giftwrapKinds: Set<Int>,
) {
    /** The [SpiderSettings] sub-view assembled from the spider fields. */
    fun spiderSettings(): SpiderSettings = SpiderSettings(
        owners = spiderOwners,
        seedRelays = spiderSeedRelays,
        backfillDays = spiderBackfillDays,
        authKey = spiderAuthKey,
        retryCooldownSecs = spiderRetryCooldownSecs,
    )

    /**
     * Building a new snapshot from a resolved config and passing it to the holder's swap is how
     * these values change at runtime; editing a field in place is impossible because every
     * property is a val. The three giftwrap read flags come from one read-privacy value, so with
     * open neither flag is set, with recipient_or_author_gated both are set, and any other mode
     * sets only the read gate. The spider fields are copied one by one and rebuilt into a
     * SpiderSettings on each spiderSettings call, so a field added to SpiderSettings must be added
     * here and in that method. The primary observer is kept only as its hex string, and it stays
     * null when no observer is configured.
     */
    companion object {
        /** Project the runtime-tunable fields out of a fully-resolved [RelayConfig]. */
        fun fromConfig(config: RelayConfig): RuntimeSettings = RuntimeSettings(
            ipCaps = IpCaps(
                maxConnectionsPerIp = config.ipGate.maxConnectionsPerIp,
                connectAttemptsPerMin = config.ipGate.connectAttemptsPerMin,
                eventsPerMinPerIp = config.ipGate.eventsPerMinPerIp,
            ),
            nip29Invites = Nip29InviteDefaults(
                inviteMaxUses = config.nip29.inviteMaxUses,
                inviteExpiryHours = config.nip29.inviteExpiryHours,
            ),
            wot = WotRuntime(
                spamInfluenceCutoff = config.wot.spamInfluenceCutoff,
                primaryObserverHex = config.wot.primaryObserver?.hex,
            ),
            logLevel = config.log.level,
            wotEnabled = config.wot.enabled,
            // Compute follows the same `[wot].enabled` flag as WoT itself.
            wotComputeEnabled = config.wot.enabled,
            wotGateWrites = config.wot.gateWrites,
            wotGateWritesExemptKinds = config.wot.gateWritesExemptKinds,
            spiderEnabled = config.spider.isActive,
            spiderOwners = config.spider.owners,
            spiderSeedRelays = config.spider.seedRelays,
            spiderBackfillDays = config.spider.backfillDays,
            spiderRetryCooldownSecs = config.spider.retryCooldownSecs,
            spiderAuthKey = config.spider.authKey,
            // Giftwraps are read-gated unless the operator opts down to `open`.
            giftwrapReadGated = config.relay.readPrivacy != ReadPrivacy.OPEN,
            // Only `recipient_or_author_gated` lets the author read its own wraps as well.
            giftwrapAuthorCanRead = config.relay.readPrivacy == ReadPrivacy.RECIPIENT_OR_AUTHOR_GATED,
            giftwrapDeletionPrevented = config.relay.giftwrapDeletion == GiftwrapDeletion.PREVENT,
            giftwrapKinds = config.relay.giftwrapKinds,
        )
    }
}

/** The runtime-tunable part of `[wot]`: the spam cutoff and the primary observer (hex, or null). */
data class WotRuntime(
    val spamInfluenceCutoff: Double,
    val primaryObserverHex: String?,
)
