package tools.relay.newlay.server

/** Always reports that no DM channel exists. */
private class NoDmChannelLookup : suspend (String) -> Boolean {
    /**
     * Every channel id reports false.
     */
    override suspend fun invoke(channelId: String): Boolean = false
}
