/*
 * Reads backing channel ids from stored kind 48100 events tagged 'h' with a parent channel, using
 * one parser shared by both lookups, so events without a usable id are skipped and never fail the
 * query.
 */
package tools.relay.newlay.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.EventQuery

/**
 * Reconstructs started Huddle links from kind 48100 events tagged with the parent channel.
 */
class HuddleLinks(private val query: EventQuery) {
    /**
     * Only events written by the creator count, so the same id posted by another author gives
     * false.
     */
    fun startLinkExists(parentChannelId: String, creator: PubKey, backingChannelId: String): Boolean =
        query.query(listOf(Filter(
            kinds = listOf(48100),
            authors = listOf(creator),
            tags = mapOf('h' to listOf(parentChannelId)),
        ))).any { claimedBackingId(it.content) == backingChannelId }

    /**
     * Any author counts here, and distinct keeps one copy of each id in first-seen order.
     */
    fun linkedBackingIds(parentChannelId: String): List<String> =
        query.query(listOf(Filter(
            kinds = listOf(48100),
            tags = mapOf('h' to listOf(parentChannelId)),
        ))).mapNotNull { claimedBackingId(it.content) }.distinct()

    private fun claimedBackingId(content: String): String? {
        // Content that is not valid JSON carries no backing id.
        val element: JsonElement? = try {
            Json.parseToJsonElement(content)
        } catch (e: Exception) {
            null
        }
        // A number, an array or a missing key gives null, and only a string value reaches
        // canonicalUuidOrNull.
        return ((element as? JsonObject)?.get("ephemeral_channel_id") as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.let(::canonicalUuidOrNull)
    }
}
