package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/** Whether the pubkey is a moderator in the relay member directory. */
private class InviteModeratorCheck(
    private val directory: RelayMemberDirectory,
) : (PubKey) -> Boolean {
    /**
     * True only when the relay member directory marks this pubkey as a moderator.
     */
    override fun invoke(pubkey: PubKey): Boolean = directory.isModerator(pubkey)
}
