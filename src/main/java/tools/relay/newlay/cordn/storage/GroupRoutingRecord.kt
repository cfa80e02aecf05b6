/*
 * Pairs a group ID with the cursor of its latest message.
 */
package tools.relay.newlay.cordn.storage

data class GroupRoutingRecord(
    val groupId: String,
    val lastMessageCursor: Long
)
