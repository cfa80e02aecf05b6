/*
 * Refuses DM commands outright: routes claims every kind between the first and last DM command
 * kinds, and handle rejects each unexamined with a restricted notice.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.RejectPrefix

class DmUnsupportedHandler : CommandHandler {
    override fun routes(event: Event): Boolean =
        event.kind in BuzzKinds.DM_COMMAND_KINDS.first..BuzzKinds.DM_COMMAND_KINDS.last

    override suspend fun handle(
        event: Event,
        ctx: ConnectionContext,
    ): CommandOutcome =
        CommandOutcome.Rejected(
            RejectPrefix.Restricted.format("DM channels are not supported on this relay"),
        )
}
