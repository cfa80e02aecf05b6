/*
 * Pairs an IP address string with an optional reason.
 */
package tools.relay.newlay.policy.acl

data class IpEntry(
    val ip: String,
    val reason: String?,
)
