/*
 * Pairs a PubKey with an optional reason; equality covers both fields.
 */
package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.PubKey

data class PubkeyEntry(
    val pubkey: PubKey,
    val reason: String?,
)
