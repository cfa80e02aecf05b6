/*
 * Holds the relay's runtime settings as one serializable object covering connection limits,
 * invites, spam cutoff, logging, web-of-trust gating, the spider and gift-wrap policy. Every
 * setting is nullable and defaults to null, so an instance can carry only some fields. The two
 * flags default to false.
 */
package tools.relay.newlay.server

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills any key missing from the input
 * with that default. Under Json's default settings, properties still equal to their defaults are
 * left out when encoding.
 */
@Serializable
data class RuntimeSettingsDto(
    val maxConnectionsPerIp: Int? = null,
    val connectAttemptsPerMin: Int? = null,
    val eventsPerMinPerIp: Int? = null,
    val inviteMaxUses: Int? = null,
    val inviteExpiryHours: Int? = null,
    val spamInfluenceCutoff: Double? = null,
    // Primary observer public key as hex; primaryObserverSet reports whether
    // one is configured.
    val primaryObserverHex: String? = null,
    val primaryObserverSet: Boolean = false,
    val logLevel: String? = null,
    val wotEnabled: Boolean? = null,
    val wotComputeEnabled: Boolean? = null,
    val wotGateWrites: Boolean? = null,
    val wotGateWritesExemptKinds: List<Int>? = null,
    val spiderEnabled: Boolean? = null,
    val spiderOwners: List<SpiderOwnerDto>? = null,
    val spiderSeedRelays: List<String>? = null,
    val spiderBackfillDays: Int? = null,
    val spiderRetryCooldownSecs: Long? = null,
    // Spider auth key; spiderAuthKeySet reports whether one is configured.
    val spiderAuthKey: String? = null,
    val spiderAuthKeySet: Boolean = false,
    // GiftWrap policy settings.
    val giftwrapReadGated: Boolean? = null,
    val giftwrapAuthorCanRead: Boolean? = null,
    val giftwrapDeletionPrevented: Boolean? = null,
    val giftwrapKinds: List<Int>? = null,
)
