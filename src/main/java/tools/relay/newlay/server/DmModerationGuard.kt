package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.buzz.DmDatabases
import tools.relay.newlay.store.buzz.DmStore

/**
 * Guard for group-command kinds when applied to a DM channel id.
 *
 * DM channels do not support group moderation, so such commands are rejected;
 * commands for any other channel are left to other handlers.
 */
internal class DmModerationGuard(
    private val store: Store,
    private val dmDbs: DmDatabases,
) : CommandHandler {
    /**
     * Kinds 9000 through 9022 inclusive with an h tag; handle then decides by channel, not kind.
     */
    override fun routes(event: Event): Boolean =
        event.kind in 9000..9022 && event.firstTagValue("h") != null

    override suspend fun handle(
        event: Event,
        ctx: ConnectionContext,
    ): CommandOutcome {
        val channel = event.firstTagValue("h") ?: return CommandOutcome.NotMine
        // The only DM test is whether a DM channel record exists for the h value.
        val isDm = store.read { txn -> DmStore.readDmChannel(txn, dmDbs, channel) != null }
        return if (isDm) {
            CommandOutcome.Rejected(RejectPrefix.Invalid.format("DM channels do not accept group moderation"))
        } else {
            // NotMine lets other handlers process group commands for non-DM channels.
            CommandOutcome.NotMine
        }
    }
}
