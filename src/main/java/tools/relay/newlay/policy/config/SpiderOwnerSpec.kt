/*
 * Settings for one PubKey owner: two replicas and notifications on by default, with kinds and
 * followSetDTags null unless given.
 */
package tools.relay.newlay.policy.config

import tools.relay.newlay.core.PubKey

data class SpiderOwnerSpec(
    val pubkey: PubKey,
    val replicas: Int = 2,
    val kinds: List<Int>? = null,
    val notifications: Boolean = true,
    val excludes: List<String> = emptyList(),
    val followSetDTags: List<String>? = null,
)
