package tools.relay.newlay.server

import tools.relay.newlay.server.huddle.HuddleRuntime

/**
 * Handle an archived channel: if Huddles is on, tear down that channel's room state.
 */
internal suspend fun archiveChannel(
    runtime: HuddleRuntime?,
    groupId: String
) {
    // A null runtime means Huddles is off, so archiving does nothing.
    runtime?.onChannelArchived(groupId)
}
