package tools.relay.newlay.store

import kotlinx.coroutines.CompletableDeferred
import tools.relay.newlay.core.Event
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * A unit of work submitted to the single writer.
 *
 * [StoreEvent] carries an [Event] domain value and a domain-agnostic
 * [reply] — it knows nothing about who's waiting for the result.
 * [Custom] carries an opaque block for admin/control operations that need
 * to run inside the writer's txn. Both reply with a [WriteResult].
 */
sealed class WriteJob {
    /**
     * Every job carries a reply so the submitter can await its outcome whichever variant it is.
     */
    abstract val reply: CompletableDeferred<WriteResult>

    /** Admin/control op not covered by a named WriteJob variant. */
    class Custom(val block: (WriteTxn) -> Unit, override val reply: CompletableDeferred<WriteResult> = CompletableDeferred()) : WriteJob()

    /**
     * The reply defaults to a fresh deferred, so callers need not build one to await the result.
     */
    class StoreEvent(
        val event: Event,
        override val reply: CompletableDeferred<WriteResult> = CompletableDeferred(),
    ) : WriteJob()
}
