package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.BuzzDatabases

/**
 * Stores kind-42000 product feedback verbatim in the feedback database, keyed by event id. The OK is
 * sent only after the write; a failed write is answered with a rejection.
 */
class ProductFeedbackHandler(
    private val store: Store,
    private val dbs: BuzzDatabases,
) : CommandHandler {
    override fun routes(event: Event): Boolean = event.kind == 42000

    override suspend fun handle(event: Event, ctx: ConnectionContext): CommandOutcome {
        // The bytes stored are the client serialization, so reads return the event as clients see
        // it.
        val bytes = EventCodec.serializeForClient(event).encodeToByteArray()
        val result = store.execute { txn -> txn.put(dbs.feedback, event.id.bytes, bytes) }
        // Only Failed is rejected; every other WriteResult is acknowledged as received.
        return if (result is WriteResult.Failed) {
            CommandOutcome.Rejected(RejectPrefix.Error.format("could not record feedback"))
        } else {
            CommandOutcome.Ok("feedback received")
        }
    }
}
