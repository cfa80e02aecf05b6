package tools.relay.newlay.cordn.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tools.relay.newlay.cordn.service.CoordinatorLimits

private fun objectSchema(required: List<String>, build: JsonObjectBuilder.() -> Unit): JsonObject {
    return buildJsonObject {
        put("type", "object")
        putJsonObject("properties", build)
        // An empty list leaves "required" out instead of emitting an empty array. Names listed
        // here are not checked against the properties added by build.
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

private fun JsonObjectBuilder.str(name: String, maxLength: Int? = null) {
    putJsonObject(name) {
        put("type", "string")
        maxLength?.let { put("maxLength", it) }
    }
}

/**
 * Identifiers are capped at 256 characters but have no minimum, so an empty string passes the
 * schema.
 */
private fun JsonObjectBuilder.ident(name: String) = str(name, 256)

/**
 * The cap is given as a decoded byte count, and CoordinatorLimits converts it to a character
 * count.
 */
private fun JsonObjectBuilder.b64(name: String, bytes: Int) =
    str(name, CoordinatorLimits.maxBase64Chars(bytes))

private fun JsonObjectBuilder.num(name: String) {
    putJsonObject(name) { put("type", "number") }
}

private fun JsonObjectBuilder.posInt(name: String, max: Int? = null) {
    putJsonObject(name) {
        put("type", "integer")
        // A minimum of 1 rejects zero and negatives, so an "after" or "before" value of 0 fails
        // the schema.
        put("minimum", 1)
        max?.let { put("maximum", it) }
    }
}

private fun JsonObjectBuilder.cursor(name: String) {
    putJsonObject(name) {
        put("type", "string")
        // An empty cursor string fails validation, so leave the property out instead. Cursors must
        // be 1 to 64 characters.
        put("minLength", 1)
        put("maxLength", 64)
    }
}

private fun JsonObjectBuilder.arr(name: String, maxItems: Int? = null, items: JsonObject? = null) {
    putJsonObject(name) {
        put("type", "array")
        maxItems?.let { put("maxItems", it) }
        // Without items, array elements are unconstrained, as for kp_refs and consumed.
        items?.let { put("items", it) }
    }
}

/**
 * mapOf keeps insertion order, so tools are listed in the order written here. maxPageLimit is the
 * upper bound for every limit property.
 */
fun toolSpecs(maxPageLimit: Int): Map<String, ToolSpec> = mapOf(
    "kp_publish" to ToolSpec(
        "Publish an MLS key package for the injected caller identity.",
        objectSchema(listOf("kp_ref", "kp_64")) {
            ident("kp_ref")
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
            // This is typed as a number, so fractional values pass, unlike the integer "after" in
            // message group entries.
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
            // Each group entry has its own cursor, while limit sits beside groups and covers the
            // whole page.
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
            arr("groups", 500, objectSchema(listOf("gid")) {
                ident("gid")
                posInt("after")
            })
        },
    ),
)
