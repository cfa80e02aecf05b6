package tools.relay.newlay.cordn.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tools.relay.newlay.cordn.service.CoordinatorService
import tools.relay.newlay.cordn.service.InvalidParamsException
import tools.relay.newlay.cordn.service.RequestContext
import tools.relay.newlay.cordn.service.ToolErrorException

class McpRouter(
    private val service: CoordinatorService,
    private val serverName: String = "cordn-server",
    private val serverVersion: String = "0.1.0",
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Built once at construction, so the page limit in the schemas is fixed for this router's
     * lifetime.
     */
    private val toolSpecs: Map<String, ToolSpec> = toolSpecs(service.maxPageLimit)

    suspend fun handle(content: String, ctx: RequestContext): String? {
        val element = try {
            json.parseToJsonElement(content)
        } catch (e: Exception) {
            return errorResponse(JsonNull, ParseError, "Parse error")
        }
        // Any non-object JSON, such as an array, is rejected with a null id because no id can be
        // read.
        val request = element as? JsonObject ?: return errorResponse(JsonNull, InvalidRequest, "Invalid Request")
        val id = request["id"]
        val method = (request["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // A params value that is not an object is treated as empty.
        val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())

        // Notifications (no id) get no response.
        if (method == null) return null
        // A request whose method is missing or not a string gets no reply even when it carries an
        // id, and so does any request with a missing or null id.
        if (id == null || id is JsonNull) return null

        return when (method) {
            "initialize" -> {
                // These tags are set only in reply to initialize.
                ctx.responseTags = listOf(
                    listOf("support_encryption"),
                    listOf("support_encryption_ephemeral"),
                    listOf("support_oversized_transfer"),
                    listOf("support_open_stream"),
                )
                resultResponse(id, initializeResult(params))
            }
            "tools/list" -> resultResponse(id, toolsListResult())
            "tools/call" -> toolsCall(id, params, ctx)
            "ping" -> resultResponse(id, JsonObject(emptyMap()))
            else -> errorResponse(id, MethodNotFound, "Method not found")
        }
    }

    private fun initializeResult(params: JsonObject): JsonObject {
        val requested = (params["protocolVersion"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // An absent or unsupported requested version falls back to the first supported entry
        // rather than failing.
        val version = if (requested != null && requested in SUPPORTED_PROTOCOL_VERSIONS) requested
        else SUPPORTED_PROTOCOL_VERSIONS.first()
        return buildJsonObject {
            put("protocolVersion", version)
            putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", true) } }
            putJsonObject("serverInfo") {
                put("name", serverName)
                put("version", serverVersion)
            }
        }
    }

    private suspend fun toolsCall(id: JsonElement, params: JsonObject, ctx: RequestContext): String {
        val name = (params["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return errorResponse(id, InvalidParams, "tools/call requires a tool name")
        // Unknown tools and invalid arguments come back as successful results with isError true;
        // the -32602 code appears only inside the text.
        if (name !in CoordinatorService.TOOL_NAMES) {
            return toolErrorResponse(id, "MCP error -32602: Tool $name not found")
        }
        val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        val meta = params["_meta"] as? JsonObject
        // Overwritten on every call, and set to null when absent, so no earlier call's token is
        // reused.
        ctx.progressToken = meta?.get("progressToken") as? JsonPrimitive

        return try {
            val result = service.call(name, args, ctx)
            resultResponse(id, buildJsonObject {
                // The tool output goes only in structuredContent; content stays empty.
                put("content", buildJsonArray { })
                put("structuredContent", result)
            })
        } catch (e: ToolErrorException) {
            toolErrorResponse(id, e.message ?: "Tool error")
        } catch (e: InvalidParamsException) {
            toolErrorResponse(id, "MCP error -32602: Input validation error: Invalid arguments for tool $name: ${e.message}")
        } catch (e: Exception) {
            errorResponse(id, InternalError, e.message ?: "Internal error")
        }
    }

    private fun toolsListResult(): JsonObject = buildJsonObject {
        put("tools", buildJsonArray {
            toolSpecs.forEach { (name, spec) ->
                addJsonObject {
                    put("name", name)
                    put("description", spec.description)
                    put("inputSchema", spec.inputSchema)
                }
            }
        })
    }

    private fun toolErrorResponse(id: JsonElement, text: String): String {
        val result = buildJsonObject {
            put("content", buildJsonArray {
                addJsonObject {
                    put("type", "text")
                    put("text", text)
                }
            })
            put("isError", true)
        }
        return resultResponse(id, result)
    }

    private fun resultResponse(id: JsonElement, result: JsonObject): String =
        json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("jsonrpc", "2.0")
                // The request id is echoed unchanged, whether string or number.
                put("id", id)
                put("result", result)
            },
        )

    private fun errorResponse(id: JsonElement, code: Int, message: String): String =
        json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", id)
                putJsonObject("error") {
                    put("code", code)
                    put("message", message)
                }
            },
        )

    companion object {
        private const val ParseError = -32700
        private const val InvalidRequest = -32600
        private const val MethodNotFound = -32601
        private const val InvalidParams = -32602
        private const val InternalError = -32603

        // Order matters: the first entry is the fallback in initializeResult.
        private val SUPPORTED_PROTOCOL_VERSIONS = listOf(
            "2025-06-18",
            "2025-03-26",
            "2024-11-05",
            "2024-10-07",
        )
    }
}
