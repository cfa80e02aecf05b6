package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix

/**
 * Rejects author-signed publishes of relay-only kinds
 * ([BuzzKinds.RELAY_ONLY_WRITE]) with the restricted prefix and
 * `kind <kind> may only be published by the relay identity`.
 *
 * Events signed by the relay's own [identityPubkey] are passed on as
 * [CommandOutcome.NotMine].
 */
public class RelayOnlyKindsHandler(
    private val identityPubkey: PubKey?,
) : CommandHandler {
    /**
     * Only relay-only kinds reach handle; all other kinds bypass this handler.
     */
    override fun routes(event: Event): Boolean = event.kind in BuzzKinds.RELAY_ONLY_WRITE

    override suspend fun handle(
        event: Event,
        ctx: ConnectionContext,
    ): CommandOutcome {
        // With no identity configured, every event of these kinds is rejected; NotMine lets
        // another handler process the relay's own events.
        if (identityPubkey != null && event.pubkey == identityPubkey) return CommandOutcome.NotMine
        return CommandOutcome.Rejected(
            RejectPrefix.Restricted.format("kind ${event.kind} may only be published by the relay identity"),
        )
    }
}
