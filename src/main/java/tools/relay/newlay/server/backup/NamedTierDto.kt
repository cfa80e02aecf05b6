/*
 * Serializable pair of a name and a raw JSON tier object.
 */
package tools.relay.newlay.server.backup

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
class NamedTierDto(val name: String, val tier: JsonObject)
