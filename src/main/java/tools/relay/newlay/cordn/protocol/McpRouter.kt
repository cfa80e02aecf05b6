/*
 * Routes JSON-RPC 2.0 requests for a tool server. handle parses the raw text, drops notifications,
 * and dispatches initialize, tools/list, tools/call and ping, returning a serialized response
 * string or null. Tool calls are forwarded to CoordinatorService.call, and its exceptions become
 * either tool-level error results (isError true) or JSON-RPC error objects. The tool catalogue is
 * built once per router by toolSpecs, whose JSON Schema helpers attach length, count and range
 * limits, with page sizes capped at the service's maxPageLimit. handle also writes responseTags
 * and progressToken onto the RequestContext it is given.
 */
package tools.relay.newlay.cordn.protocol

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tools.relay.newlay.cordn.service.CoordinatorLimits
import tools.relay.newlay.cordn.service.CoordinatorService
import tools.relay.newlay.cordn.service.InvalidParamsException
import tools.relay.newlay.cordn.service.RequestContext
import tools.relay.newlay.cordn.service.ToolErrorException

/**
 * Stateless across requests apart from the catalogue built at construction; per-request data
 * travels only through the RequestContext argument.
 */
class McpRouter(
    private val service: CoordinatorService,
    private val serverName: String = "cordn-server",
    private val serverVersion: String = "0.1.0",
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Built once, so tools/list keeps advertising the maxPageLimit the service reported when this
     * router was created.
     */
    private val toolSpecs: Map<String, ToolSpec> = toolSpecs(service.maxPageLimit)

    /**
     * Returns null when no response must be sent; otherwise a complete JSON-RPC response, never an
     * exception for malformed input.
     */
    suspend fun handle(content: String, ctx: RequestContext): String? {
        val element = try {
            json.parseToJsonElement(content)
        } catch (e: Exception) {
            return errorResponse(JsonNull, ParseError, "Parse error")
        }
        // Valid JSON that is not an object, such as an array or a bare number, is rejected with a
        // null id.
        val request = element as? JsonObject ?: return errorResponse(JsonNull, InvalidRequest, "Invalid Request")
        val id = request["id"]
        // A method that is a number or other non-string primitive is treated as absent.
        val method = (request["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Missing or non-object params become an empty object, so later lookups yield null instead
        // of throwing.
        val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())

        // Notifications (no id) get no response.
        if (method == null) return null
        // An explicit JSON null id counts as a notification too; a request with an id but no
        // string method also gets no reply, since the method check runs first.
        if (id == null || id is JsonNull) return null

        return when (method) {
            "initialize" -> {
                // Each capability tag is a single-element list stored on the context only during
                // initialize.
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
        // A supported requested version is echoed back; an unknown or missing one falls back to
        // the first entry of SUPPORTED_PROTOCOL_VERSIONS.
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
        // Membership is checked against CoordinatorService.TOOL_NAMES, not the toolSpecs keys; an
        // unknown tool is reported as an isError result carrying -32602 in its text, not as a
        // JSON-RPC error.
        if (name !in CoordinatorService.TOOL_NAMES) {
            return toolErrorResponse(id, "MCP error -32602: Tool $name not found")
        }
        val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        val meta = params["_meta"] as? JsonObject
        // Overwritten on every call, becoming null when _meta or its progressToken is absent or
        // not a primitive.
        ctx.progressToken = meta?.get("progressToken") as? JsonPrimitive

        return try {
            val result = service.call(name, args, ctx)
            resultResponse(id, buildJsonObject {
                // The tool output is carried only in structuredContent; content is always an empty
                // array on success.
                put("content", buildJsonArray { })
                put("structuredContent", result)
            })
        } catch (e: ToolErrorException) {
            toolErrorResponse(id, e.message ?: "Tool error")
        } catch (e: InvalidParamsException) {
            toolErrorResponse(id, "MCP error -32602: Input validation error: Invalid arguments for tool $name: ${e.message}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unexpected failures become a -32603 error whose message is the exception's message.
            errorResponse(id, InternalError, e.message ?: "Internal error")
        }
    }

    private fun toolsListResult(): JsonObject = buildJsonObject {
        put("tools", buildJsonArray {
            // Tools are listed in map iteration order, which for mapOf is insertion order.
            toolSpecs.forEach { (name, spec) ->
                addJsonObject {
                    put("name", name)
                    put("description", spec.description)
                    put("inputSchema", spec.inputSchema)
                }
            }
        })
    }

    /**
     * Wraps text as a single text content item with isError true inside a normal result, so the
     * JSON-RPC call itself succeeds.
     */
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
                // The id is echoed exactly as received, whether string or number.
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
        // Standard JSON-RPC 2.0 error codes.
        private const val ParseError = -32700
        private const val InvalidRequest = -32600
        private const val MethodNotFound = -32601
        private const val InvalidParams = -32602
        private const val InternalError = -32603

        // Order matters: the first entry is the fallback version for initialize.
        private val SUPPORTED_PROTOCOL_VERSIONS = listOf(
            "2025-06-18",
            "2025-03-26",
            "2024-11-05",
            "2024-10-07",
        )
    }
}

/**
 * Builds an object schema from property builders; the required array is omitted entirely when no
 * names are given.
 */
private fun objectSchema(required: List<String>, build: JsonObjectBuilder.() -> Unit): JsonObject {
    return buildJsonObject {
        put("type", "object")
        putJsonObject("properties", build)
        if (required.isNotEmpty()) {
            put(
                "required",
                buildJsonArray {
                    required.forEach { add(JsonPrimitive(it)) }
                },
            )
        }
    }
}

/**
 * Declares a string property; maxLength appears only when a limit is passed.
 */
private fun JsonObjectBuilder.str(name: String, maxLength: Int? = null) {
    putJsonObject(name) {
        put("type", "string")
        maxLength?.let { put("maxLength", it) }
    }
}

/**
 * Identifiers are limited to 256 characters.
 */
private fun JsonObjectBuilder.ident(name: String) = str(name, 256)

/**
 * Converts a decoded byte budget into a character limit through CoordinatorLimits.maxBase64Chars.
 */
private fun JsonObjectBuilder.b64(name: String, bytes: Int) =
    str(name, CoordinatorLimits.maxBase64Chars(bytes))

private fun JsonObjectBuilder.num(name: String) {
    putJsonObject(name) { put("type", "number") }
}

/**
 * Integers start at 1; maximum is written only when given, so after and before have no upper
 * bound.
 */
private fun JsonObjectBuilder.posInt(name: String, max: Int? = null) {
    putJsonObject(name) {
        put("type", "integer")
        put("minimum", 1)
        max?.let { put("maximum", it) }
    }
}

/**
 * Pagination cursors must be 1 to 64 characters long.
 */
private fun JsonObjectBuilder.cursor(name: String) {
    putJsonObject(name) {
        put("type", "string")
        put("minLength", 1)
        put("maxLength", 64)
    }
}

/**
 * Items schema is optional; arrays such as kp_refs and consumed carry only a count limit, not an
 * element type.
 */
private fun JsonObjectBuilder.arr(name: String, maxItems: Int? = null, items: JsonObject? = null) {
    putJsonObject(name) {
        put("type", "array")
        maxItems?.let { put("maxItems", it) }
        items?.let { put("items", it) }
    }
}

/**
 * Public so the catalogue can be built from any page cap; every limit property here uses
 * maxPageLimit as its maximum.
 */
fun toolSpecs(maxPageLimit: Int): Map<String, ToolSpec> = mapOf(
    "kp_publish" to ToolSpec(
        "Publish an MLS key package for the injected caller identity.",
        objectSchema(listOf("kp_ref", "kp_64")) {
            ident("kp_ref")
            // Key packages may decode to at most 65536 bytes.
            b64("kp_64", 65536)
        },
    ),
    "kp_list" to ToolSpec(
        "List available MLS key packages. Pass limit for a bounded page and follow next until absent; omitting limit returns the legacy complete list.",
        objectSchema(emptyList()) {
            cursor("cursor")
            posInt("limit", maxPageLimit)
        },
    ),
    "kp_take" to ToolSpec(
        "Consume the next published MLS key package by stable identity or exact key package ref.",
        objectSchema(listOf("id")) { ident("id") },
    ),
    "kp_remove" to ToolSpec(
        "Remove published MLS key packages owned by the injected caller identity.",
        objectSchema(listOf("kp_refs")) { arr("kp_refs", 500) },
    ),
    "welcome_take" to ToolSpec(
        "Fetch pending welcomes for the caller after retiring consumed refs. Pass limit for a bounded page and follow next until absent; omitting limit returns the legacy complete queue.",
        objectSchema(emptyList()) {
            arr("consumed", 500)
            cursor("cursor")
            posInt("limit", maxPageLimit)
        },
    ),
    "welcome_store" to ToolSpec(
        "Store an MLS welcome for a target stable identity.",
        objectSchema(listOf("target_pk", "kp_ref", "welcome_64")) {
            ident("target_pk")
            ident("kp_ref")
            b64("welcome_64", 1048576)
            // Declared as number rather than integer, so fractional values pass the schema.
            num("after")
        },
    ),
    "join_request_store" to ToolSpec(
        "Store a join request for a group from the injected caller identity.",
        objectSchema(listOf("gid", "kp_ref")) {
            ident("gid")
            ident("kp_ref")
        },
    ),
    "join_request_take_many" to ToolSpec(
        "Fetch pending join requests after retiring consumed refs. Pass limit for a bounded multi-group page with independent group cursors; omitting limit returns the legacy complete result.",
        objectSchema(listOf("groups")) {
            // Each group entry is an object requiring gid with its own optional cursor, giving
            // independent per-group paging.
            arr("groups", 500, objectSchema(listOf("gid")) {
                ident("gid")
                cursor("cursor")
            })
            arr("consumed", 500)
            posInt("limit", maxPageLimit)
        },
    ),
    "msg_post" to ToolSpec(
        "Queue an MLS opaque group message for the injected caller identity.",
        objectSchema(listOf("msg_64", "gid")) {
            b64("msg_64", 1048576)
            ident("gid")
        },
    ),
    "msg_fetch_many" to ToolSpec(
        "Fetch queued MLS group messages with independent cursors. Pass limit for a bounded multi-group page and follow next until absent; omitting limit returns the legacy complete result.",
        objectSchema(listOf("groups")) {
            // Per-group after and before bounds are positive integers with no declared maximum.
            arr("groups", 500, objectSchema(listOf("gid")) {
                ident("gid")
                posInt("after")
                posInt("before")
            })
            posInt("limit", maxPageLimit)
        },
    ),
    "msg_sub_many" to ToolSpec(
        "Replay and stream MLS opaque group messages for multiple groups with independent optional cursors.",
        objectSchema(listOf("groups")) {
            // Only an after bound is accepted per group here, with no page limit.
            arr("groups", 500, objectSchema(listOf("gid")) {
                ident("gid")
                posInt("after")
            })
        },
    ),
)
