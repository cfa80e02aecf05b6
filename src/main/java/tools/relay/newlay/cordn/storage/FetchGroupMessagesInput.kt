package tools.relay.newlay.cordn.storage

/** Query input for fetching archived group messages. */
data class FetchGroupMessagesInput(
    val groupId: String,
    val afterCursor: Long? = null,
    val limit: Int? = null,
    val beforeCursor: Long? = null,
)
