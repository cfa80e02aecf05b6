/*
 * Serializable IP block entry; reason may be absent, and then it defaults to null.
 */
package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable

@Serializable
internal class IpBlockDto(
    val ip: String,
    val reason: String? = null,
)
