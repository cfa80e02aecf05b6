package tools.relay.newlay.server

import tools.relay.newlay.server.huddle.HuddleRuntime

/**
 * On channel archive, notifies the huddle runtime, if there is one.
 */
internal suspend fun channelArchived(channel: String, huddleForReaper: HuddleRuntime?) {
    // With no huddle runtime, archiving is a no-op here.
    huddleForReaper?.onChannelArchived(channel)
}
