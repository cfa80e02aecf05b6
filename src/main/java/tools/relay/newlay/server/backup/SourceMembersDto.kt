/*
 * A serializable pair of a tag and the list of public keys filed under it.
 */
package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable

@Serializable
class SourceMembersDto(val tag: String, val pubkeys: List<String>)
