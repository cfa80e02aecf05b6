/*
 * Holds a group id, a requester's stable key and a creation time; equality compares all three.
 */
package tools.relay.newlay.cordn.storage

import tools.relay.newlay.core.PubKey

data class ConsumedJoinRequestWithGroupRef(
    val groupId: String,
    val requesterStablePubkey: PubKey,
    val createdAt: Long,
)
