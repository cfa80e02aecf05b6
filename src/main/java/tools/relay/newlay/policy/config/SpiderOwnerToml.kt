/*
 * Holds one spider owner's settings for kotlinx.serialization; every field defaults to null when
 * its key is absent.
 */
package tools.relay.newlay.policy.config

import kotlinx.serialization.Serializable

/**
 * Keys must match property names exactly, including follow_set_dtags.
 */
@Serializable
data class SpiderOwnerToml(
    val pubkey: String? = null,
    val replicas: Int? = null,
    val kinds: List<Int>? = null,
    val notifications: Boolean? = null,
    val excludes: List<String>? = null,
    val follow_set_dtags: List<String>? = null,
)
