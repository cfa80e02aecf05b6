/*
 * Carries one pubkey's tier assignment together with its source and optional reason.
 */
package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.PubKey

data class AssignmentEntry(
    val pubkey: PubKey,
    val tier: String,
    val source: String,
    val reason: String?,
)
