package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix

/**
 * Kinds 44100 and 44101 are membership notifications. Only those signed by the
 * relay's identity key are let through; all others are rejected.
 */
class MembershipNotificationGuard(private val identityPubkey: PubKey?) : CommandHandler {
    override fun routes(event: Event): Boolean =
        event.kind == 44100 || event.kind == 44101

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome {
        // Events signed by the identity get NotMine, so this guard does not handle them itself.
        // With no identity key, every such event is rejected.
        if (identityPubkey != null && event.pubkey == identityPubkey) return CommandOutcome.NotMine
        return CommandOutcome.Rejected(
            RejectPrefix.Invalid.format("membership notifications are relay-signed only"),
        )
    }
}
