/*
 * Holds the event fields a workflow run was triggered by, lets templates read them by name and
 * round-trips them through JSON. getField maps fixed snake_case names to properties and sends any
 * other name to webhookFields; toJson and fromJson use the same keys, with webhook fields nested
 * under "webhook_fields".
 */
package tools.relay.newlay.workflow

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Trigger context passed to step resolution. Uses Maps for extensible webhook fields. */
class TriggerContext(
    val text: String = "",
    val author: String = "",
    val channelId: String = "",
    val timestamp: String = "",
    val emoji: String = "",
    val messageId: String = "",
    val webhookFields: Map<String, String> = emptyMap(),
) {
    /**
     * Fixed names win, so a webhook field named "text" is unreachable here; an unknown name
     * missing from webhookFields gives null, which Template leaves unexpanded.
     */
    fun getField(name: String): String? = when (name) {
        "text" -> text
        "author" -> author
        "channel_id" -> channelId
        "timestamp" -> timestamp
        "emoji" -> emoji
        "message_id" -> messageId
        else -> webhookFields[name]
    }

    /** Serialize to JSON. */
    fun toJson(): JsonObject = JsonObject(
        mapOf(
            "text" to JsonPrimitive(text),
            "author" to JsonPrimitive(author),
            "channel_id" to JsonPrimitive(channelId),
            "timestamp" to JsonPrimitive(timestamp),
            "emoji" to JsonPrimitive(emoji),
            "message_id" to JsonPrimitive(messageId),
            "webhook_fields" to JsonObject(webhookFields.mapValues { JsonPrimitive(it.value) }),
        ),
    )

    companion object {
        // A missing key, a non-primitive or a non-string primitive such as a number all read as
        // "".
        private fun JsonObject.str(key: String): String =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

        fun fromJson(obj: JsonObject): TriggerContext {
            val wf = (obj["webhook_fields"] as? JsonObject)
            // Non-primitive webhook values are dropped, while number and boolean primitives keep
            // their literal text.
            val webhookFields = wf?.entries
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.let { k to it.content } }
                ?.toMap() ?: emptyMap()
            return TriggerContext(
                text = obj.str("text"),
                author = obj.str("author"),
                channelId = obj.str("channel_id"),
                timestamp = obj.str("timestamp"),
                emoji = obj.str("emoji"),
                messageId = obj.str("message_id"),
                webhookFields = webhookFields,
            )
        }
    }
}
