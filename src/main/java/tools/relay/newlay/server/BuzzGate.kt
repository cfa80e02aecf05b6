package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/**
 * Buzz moderator check, delegated to [RelayMemberDirectory.isModerator].
 */
internal fun buzzGate(directory: RelayMemberDirectory): (PubKey) -> Boolean {
    // The directory is read on each call, not captured once.
    return { key -> directory.isModerator(key) }
}
