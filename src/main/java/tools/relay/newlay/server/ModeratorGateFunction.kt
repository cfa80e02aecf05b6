package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/**
 * Moderator gate: forwards to [RelayMemberDirectory.isModerator] on the live member directory.
 */
private class ModeratorGateFunction(
    private val receiver: RelayMemberDirectory,
) : (PubKey) -> Boolean {
    /**
     * Asks the directory on every call, so its current state decides.
     */
    override fun invoke(key: PubKey): Boolean = receiver.isModerator(key)
}
