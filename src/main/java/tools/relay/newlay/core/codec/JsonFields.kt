package tools.relay.newlay.core.codec

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Required string field; null when absent or mistyped. */
fun JsonObject.stringField(name: String): String? =
    (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** An integral JSON number; null when absent, non-numeric, or with a fraction/exponent. */
fun JsonObject.integralField(name: String): Long? {
    val primitive = this[name] as? JsonPrimitive ?: return null
    // A quoted number such as "123" is refused so a string never counts as an integer.
    if (primitive.isString) return null
    // toLongOrNull gives null for "1.0", "1e3" and values beyond Long range, so those count as not
    // an integer.
    return primitive.content.toLongOrNull()
}
