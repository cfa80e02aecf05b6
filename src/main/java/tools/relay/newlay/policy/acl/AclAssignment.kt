/*
 * Records which source granted a tier name, with an optional reason.
 */
package tools.relay.newlay.policy.acl

data class AclAssignment(
    val source: AclSource,
    val tier: String,
    val reason: String? = null,
)
