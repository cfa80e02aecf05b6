package tools.relay.newlay.core.wire

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.codec.isLowerHex
import tools.relay.newlay.core.codec.parseJsonElementSafe

/**
 * Parse a JSON string-literal element to its Kotlin string, or `null` when it is
 * not one.
 */
fun parseJsonStringLiteral(element: String): String? {
    // Anything that is not a primitive, such as an object, array or unparseable text, yields null
    // instead of throwing.
    val json = parseJsonElementSafe(element) as? JsonPrimitive ?: return null
    // Numbers, booleans and null are primitives too, so isString is needed to reject e.g. 42 or
    // true.
    return if (json.isString) json.content else null
}

/** A non-empty JSON string subscription id, or `null`. */
fun decodeSubId(element: String): String? =
    parseJsonStringLiteral(element)?.takeIf { it.isNotEmpty() }

/** A JSON string holding lowercase hex, or `null`. */
fun decodeHexPayload(element: String): String? =
    parseJsonStringLiteral(element)?.takeIf { isLowerHex(it) }

/** The string `"id"` of an event object payload, or `null` when it cannot be read. */
fun extractClaimedId(payload: String): String? {
    // Only an object payload can carry an id; arrays and scalars give null.
    val obj = parseJsonElementSafe(payload) as? JsonObject ?: return null
    // A non-string id, such as a number, is ignored rather than converted to text.
    return (obj["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
