/*
 * Holds a requester's stable key and a creation time; data-class equality compares both fields.
 */
package tools.relay.newlay.cordn.storage

import tools.relay.newlay.core.PubKey

data class ConsumedJoinRequestRef(
    val requesterStablePubkey: PubKey,
    val createdAt: Long,
)
