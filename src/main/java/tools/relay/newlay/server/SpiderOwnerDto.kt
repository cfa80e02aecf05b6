package tools.relay.newlay.server

import kotlinx.serialization.Serializable
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.config.SpiderOwnerSpec

/**
 * A Spider-owner config entry in its serialized form. The optional knobs mirror [SpiderOwnerSpec]'s;
 * `kinds` may be null.
 */
@Serializable
data class SpiderOwnerDto(
    val pubkey: String,
    val replicas: Int = 2,
    val kinds: List<Int>? = null,
    val notifications: Boolean = true,
    val excludes: List<String> = emptyList(),
    val followSetDtags: List<String>? = null,
) {
    /** Parse into a [SpiderOwnerSpec] — throws on a malformed [pubkey]. */
    fun toSpec(): SpiderOwnerSpec = SpiderOwnerSpec(
        pubkey = requireNotNull(PubKey.parse(pubkey)) { "bad spider owner pubkey" },
        replicas = replicas,
        kinds = kinds,
        notifications = notifications,
        excludes = excludes,
        followSetDTags = followSetDtags,
    )
}
