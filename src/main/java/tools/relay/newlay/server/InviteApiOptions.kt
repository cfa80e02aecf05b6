package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/** Options for the invite API routes. */
class InviteApiOptions(
    val auth: HttpUserAuth,
    val invites: InviteStore,
    val isModerator: (PubKey) -> Boolean,
    val isMember: (PubKey) -> Boolean,
    val admit: suspend (joiner: PubKey) -> Unit,
    val communityIdHex: String,
    val host: String,
    val scheme: String,
    val relayName: String,
    val wallclockMillis: () -> Long,
)
