package tools.relay.newlay.policy.acl

import tools.relay.newlay.policy.RuntimeSettings
import tools.relay.newlay.policy.config.SpiderOwnerSpec

// ─── Patch ────────────────────────────────────────────────────────────────────

/** Sparse update for live runtime settings. */
class RuntimeSettingsPatch(
    val maxConnectionsPerIp: Int? = null,
    val connectAttemptsPerMin: Int? = null,
    val eventsPerMinPerIp: Int? = null,
    val inviteMaxUses: Int? = null,
    val inviteExpiryHours: Int? = null,
    val spamInfluenceCutoff: Double? = null,
    val primaryObserverHex: String? = null,
    val primaryObserverSet: Boolean = false,   // true = accept null (clear); false = not in patch
    val logLevel: String? = null,
    val wotEnabled: Boolean? = null,
    val wotComputeEnabled: Boolean? = null,
    val wotGateWrites: Boolean? = null,
    val wotGateWritesExemptKinds: Set<Int>? = null,
    val spiderEnabled: Boolean? = null,
    val spiderOwners: List<SpiderOwnerSpec>? = null,
    val spiderSeedRelays: List<String>? = null,
    val spiderBackfillDays: Int? = null,
    val spiderRetryCooldownSecs: Long? = null,
    val spiderAuthKey: String? = null,
    val spiderAuthKeySet: Boolean = false,     // true = accept null (clear)
    val giftwrapReadGated: Boolean? = null,
    val giftwrapAuthorCanRead: Boolean? = null,
    val giftwrapDeletionPrevented: Boolean? = null,
    val giftwrapKinds: Set<Int>? = null,
) {
    /**
     * Returns a new [RuntimeSettings] with the non-null fields overridden; the primary observer and
     * spider auth key are overridden (null included) only when their set flags are true.
     */
    fun applyTo(base: RuntimeSettings): RuntimeSettings = RuntimeSettings(
        ipCaps = base.ipCaps.copy(
            maxConnectionsPerIp = maxConnectionsPerIp ?: base.ipCaps.maxConnectionsPerIp,
            connectAttemptsPerMin = connectAttemptsPerMin ?: base.ipCaps.connectAttemptsPerMin,
            eventsPerMinPerIp = eventsPerMinPerIp ?: base.ipCaps.eventsPerMinPerIp,
        ),
        nip29Invites = base.nip29Invites.copy(
            inviteMaxUses = inviteMaxUses ?: base.nip29Invites.inviteMaxUses,
            inviteExpiryHours = inviteExpiryHours ?: base.nip29Invites.inviteExpiryHours,
        ),
        wot = base.wot.copy(
            spamInfluenceCutoff = spamInfluenceCutoff ?: base.wot.spamInfluenceCutoff,
            primaryObserverHex = if (primaryObserverSet) primaryObserverHex else base.wot.primaryObserverHex,
        ),
        logLevel = logLevel ?: base.logLevel,
        wotEnabled = wotEnabled ?: base.wotEnabled,
        wotComputeEnabled = wotComputeEnabled ?: base.wotComputeEnabled,
        wotGateWrites = wotGateWrites ?: base.wotGateWrites,
        wotGateWritesExemptKinds = wotGateWritesExemptKinds ?: base.wotGateWritesExemptKinds,
        spiderEnabled = spiderEnabled ?: base.spiderEnabled,
        spiderOwners = spiderOwners ?: base.spiderOwners,
        spiderSeedRelays = spiderSeedRelays ?: base.spiderSeedRelays,
        spiderBackfillDays = spiderBackfillDays ?: base.spiderBackfillDays,
        spiderRetryCooldownSecs = spiderRetryCooldownSecs ?: base.spiderRetryCooldownSecs,
        spiderAuthKey = if (spiderAuthKeySet) spiderAuthKey else base.spiderAuthKey,
        giftwrapReadGated = giftwrapReadGated ?: base.giftwrapReadGated,
        giftwrapAuthorCanRead = giftwrapAuthorCanRead ?: base.giftwrapAuthorCanRead,
        giftwrapDeletionPrevented = giftwrapDeletionPrevented ?: base.giftwrapDeletionPrevented,
        giftwrapKinds = giftwrapKinds ?: base.giftwrapKinds,
    )
}
