package tools.relay.newlay.server

/** Always reports that no DM channel exists. */
internal class NoDmChannelLookup : suspend (String) -> Boolean {
    /**
     * Every channel id reports false.
     */
    override suspend fun invoke(channelId: String): Boolean = false
}
