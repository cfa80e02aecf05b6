package tools.relay.newlay.core.wire

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.codec.parseJsonElementSafe

/** A wire JSON boolean literal (`true`/`false` exactly), or null. */
fun parseJsonBooleanLiteral(element: String): Boolean? {
    // Text that does not parse, and any array or object, gives null here, so callers get a null
    // and no exception.
    val primitive = parseJsonElementSafe(element) as? JsonPrimitive ?: return null
    // A quoted "true" has the same content as the literal, so strings are excluded before the
    // content is compared.
    if (primitive.isString) return null
    return when (primitive.content) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/** A wire JSON object literal, or null. */
fun parseJsonObjectLiteral(element: String): JsonObject? =
    parseJsonElementSafe(element) as? JsonObject
