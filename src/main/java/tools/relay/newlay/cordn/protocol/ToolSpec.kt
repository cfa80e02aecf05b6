package tools.relay.newlay.cordn.protocol

import kotlinx.serialization.json.JsonObject

/** Description and JSON input schema of one MCP tool. */
class ToolSpec(
    val description: String,
    val inputSchema: JsonObject,
)
