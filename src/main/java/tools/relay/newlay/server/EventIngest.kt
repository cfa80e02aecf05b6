package tools.relay.newlay.server

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Kinds
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.Schnorr
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult

/**
 * The write path. Verifies a client `EVENT` and queues it for storage, carrying out the policy's
 * [Decision] from [RelayPolicy.preVerify] and [RelayPolicy.postVerify].
 */
class EventIngest(
    private val store: Store,
    private val registry: SubscriptionRegistry,
    /** The policy driving the pre/post-verify hooks and the bad-signature hook. */
    private val policy: RelayPolicy,
    /** Bounds concurrent signature verifications; shared across connections. */
    private val verifyPermits: Semaphore,
    /** NIP-43 handling (kinds 28934/28936) and the relay-authored-kind gate. Null disables them. */
    private val nip43: Nip43Endpoints? = null,
    /** NIP-29 command-event handling. Null disables it. */
    private val nip29: Nip29Endpoints? = null,
    /** Command handlers dispatched BEFORE the NIP-29 router. The first non-`NotMine` reply wins;
     * empty disables them. */
    private val preGroupHandlers: List<CommandHandler> = emptyList(),
    /** Command handlers dispatched AFTER the NIP-29 router. The first non-`NotMine` reply wins;
     * empty disables all of them. */
    private val commandHandlers: List<CommandHandler> = emptyList(),
    /** When set, accepted ephemeral events are passed to it. */
    private val presenceTracker: PresenceTracker? = null,
    /** Relay-wide ingest gate. (event, ctx) → reject reply, or null to pass. */
    private val ingestGate: ((Event, ConnectionContext) -> String?)? = null,
    /** Relay-wide membership gate. A non-null return rejects the write. */
    private val membershipGate: RelayMembershipGate? = null
) {
    /** The outcome reported back to the connection, mapped to a NIP-01 `OK` frame. */
    sealed class Result {
        /** Accepted. */
        class Accepted(val message: String = "") : Result()

        /** Rejected; [message] is the NIP-01 reason (prefixed, e.g. `"auth-required: ..."`). */
        class Rejected(val message: String) : Result()
    }

    /** Debug log line describing a rejected ingest. */
    private fun rejectLine(event: Event, ctx: ConnectionContext, reason: String): String =
        "ingest rejected ${event.id.hex.take(8)}: $reason (kind ${event.kind}, author ${event.pubkey.hex.take(8)}, conn ${ctx.connId}, ${event.content.length} content chars)"

    /**
     * Ingest one client event from [ctx] and wait for its outcome.
     *
     * Order: pre-verify policy → signature verification → post-verify policy → ingest and membership
     * gates → NIP-43 → pre-group handlers → NIP-29 → command handlers → durable write. Ephemeral
     * events are published to subscribers but never stored.
     */
    suspend fun ingest(event: Event, ctx: ConnectionContext): Result =
        submit(event, ctx) {}.await()

    /**
     * Runs the ingest stages and, unless one of them settles the event, queues the durable write.
     * [beforePlane] runs at most once, before the first side effect past verification and the
     * policy gates.
     */
    suspend fun submit(
        event: Event,
        ctx: ConnectionContext,
        beforePlane: suspend () -> Unit
    ): Submitted {
        // Set before beforePlane runs, so a throwing or re-entrant callback is never invoked a
        // second time.
        var barrierDone = false
        // Stages may call this several times, for example once per routing handler in both lists
        // and again on the ephemeral path, but [beforePlane] runs only on the first call.
        val barrier: suspend () -> Unit = {
            if (!barrierDone) {
                barrierDone = true
                beforePlane()
            }
        }
        // A non-null result means a stage settled the event; null means no stage claimed it and it
        // still needs the durable write.
        val done = stages(event, ctx, barrier)
        if (done != null) return Submitted.Done(done)
        return Submitted.Pending(this, event, store.enqueueEvent(event))
    }

    /** null when the event awaits the durable write ([Submitted.Pending]'s deferred). */
    private suspend fun stages(
        event: Event,
        ctx: ConnectionContext,
        beforePlane: suspend () -> Unit
    ): Result? {
        when (val pre = policy.preVerify(ctx, event)) {
            is Decision.Reject -> {
                Log.debug("server") { rejectLine(event, ctx, pre.wire()) }
                return Result.Rejected(pre.wire())
            }
            Decision.Accept -> Unit
        }

        // Signature verification is CPU-bound: bounded by [verifyPermits] and run on Dispatchers.Default.
        verifyPermits.acquire()
        val ok = try {
            // The finally below returns the permit even if verification throws or the coroutine is
            // cancelled.
            withContext(Dispatchers.Default) { Schnorr.verify(event) }
        } finally {
            verifyPermits.release()
        }
        if (!ok) {
            // Report the bad signature to the policy.
            policy.onBadSignature(ctx)
            return Result.Rejected(RejectPrefix.Invalid.format("bad signature"))
        }

        when (val post = policy.postVerify(ctx, event)) {
            is Decision.Reject -> {
                Log.debug("server") { rejectLine(event, ctx, post.wire()) }
                return Result.Rejected(post.wire())
            }
            Decision.Accept -> Unit
        }

        // These gates run only after the signature check passes, so they only ever see correctly
        // signed events.
        ingestGate?.invoke(event, ctx)?.let {
            Log.debug("server") { rejectLine(event, ctx, it) }
            return Result.Rejected(it)
        }
        membershipGate?.gateWrite(event, ctx.authedPubkeys)?.let {
            Log.debug("server") { rejectLine(event, ctx, it) }
            return Result.Rejected(it)
        }

        // Each stage below may claim the event. The first non-null reply ends ingest, so the order
        // of these calls decides which handler wins.
        nip43Outcome(event, ctx, beforePlane)?.let { return it }

        // Handlers that must see the event before the NIP-29 router.
        dispatchHandlers(preGroupHandlers, event, ctx, beforePlane)?.let { return it }

        nip29Outcome(event, beforePlane)?.let { return it }

        commandOutcome(event, ctx, beforePlane)?.let { return it }

        // Ephemeral events are published to live matching subscriptions but never stored.
        if (Kinds.isEphemeral(event.kind)) {
            beforePlane()
            presenceTracker?.observe(event)
            registry.publishEphemeral(event)
            return Result.Accepted()
        }

        // Only non-ephemeral, unclaimed events reach the store queue.
        return null
    }

    /** Map one write result to the connection's NIP-01 `OK` reply. */
    internal fun mapWrite(event: Event, result: WriteResult): Result = when (result) {
        WriteResult.Stored -> Result.Accepted()
        // A duplicate is still an accepted `OK`, carrying the `duplicate:` prefixed message.
        WriteResult.Duplicate ->
            Result.Accepted(RejectPrefix.Duplicate.format("already have this event"))
        WriteResult.Deleted ->
            Result.Rejected(RejectPrefix.Blocked.format("event was deleted"))
        WriteResult.Expired ->
            Result.Rejected(RejectPrefix.Invalid.format("event expired"))
        // Publishing happens here, when the write result is mapped, not at enqueue time.
        WriteResult.Ephemeral -> {
            // The store classified the event as ephemeral and skipped storage: broadcast it instead.
            registry.publishEphemeral(event)
            Result.Accepted()
        }
        is WriteResult.Failed ->
            Result.Rejected(RejectPrefix.Error.format(result.cause.message ?: "write failed"))
        else -> Result.Accepted()
    }

    /**
     * The NIP-43 hooks: relay-authored kinds and membership join/leave (28934/28936). `null` when
     * [event] is none of these, so other kinds continue down the ingest path.
     */
    private suspend fun nip43Outcome(
        event: Event,
        ctx: ConnectionContext,
        beforePlane: suspend () -> Unit
    ): Result? {
        val nip43 = nip43 ?: return null
        when {
            // If the relay identity is the author, nothing is returned here and the event
            // continues down the ingest path.
            nip43.isRelayAuthoredKind(event.kind) ->
                // Reserved: only the relay's own identity may publish these kinds.
                if (event.pubkey != nip43.identityPubkey)
                    return Result.Rejected(
                        RejectPrefix.Restricted.format("kind ${event.kind} may only be published by the relay identity")
                    )
            // Both kinds are settled here and never reach the store queue.
            event.kind == 28934 || event.kind == 28936 -> {
                // A join/leave request must come from an identity authenticated on this connection.
                if (event.pubkey !in ctx.authedPubkeys)
                    return Result.Rejected(
                        RejectPrefix.AuthRequired.format("authenticate (NIP-42) as ${event.pubkey.hex.take(8)}… before a NIP-43 request")
                    )
                // The barrier runs before handleJoin or handleLeave makes any change.
                beforePlane()
                // Kind 28934 is a join, and anything else reaching this point is 28936, a leave.
                return when (
                    val outcome = if (event.kind != 28934) nip43.handleLeave(event) else nip43.handleJoin(event)
                ) {
                    is Nip43Endpoints.Outcome.Ok -> Result.Accepted(outcome.message)
                    // A repeat join is accepted with a `duplicate:` message rather than rejected.
                    Nip43Endpoints.Outcome.AlreadyMember -> Result.Accepted("duplicate: you are already a member of this relay.")
                    is Nip43Endpoints.Outcome.Rejected -> Result.Rejected(outcome.message)
                }
            }
        }
        return null
    }

    /**
     * The NIP-29 router. Returns `null` for any event it does not route or when NIP-29 is unwired;
     * otherwise maps the group outcome to a reply, publishing ephemeral outcomes.
     */
    private suspend fun nip29Outcome(
        event: Event,
        beforePlane: suspend () -> Unit
    ): Result? {
        val nip29 = nip29 ?: return null
        // An event NIP-29 does not route is passed on without triggering the barrier.
        if (!nip29.routes(event)) return null
        beforePlane()
        return when (val outcome = nip29.handle(event)) {
            is Nip29Endpoints.Outcome.Ok -> Result.Accepted(outcome.message)
            is Nip29Endpoints.Outcome.Duplicate -> Result.Accepted(outcome.message)
            is Nip29Endpoints.Outcome.Rejected -> Result.Rejected(outcome.message)
            // The group outcome is ephemeral, so it is published and tracked but not queued for
            // storage.
            Nip29Endpoints.Outcome.Ephemeral -> {
                presenceTracker?.observe(event)
                registry.publishEphemeral(event)
                Result.Accepted()
            }
        }
    }

    /**
     * The command-handler dispatch after the NIP-29 router. The first handler that does not answer
     * `NotMine` returns, and `null` when none claim it.
     */
    private suspend fun commandOutcome(
        event: Event,
        ctx: ConnectionContext,
        beforePlane: suspend () -> Unit
    ): Result? = dispatchHandlers(commandHandlers, event, ctx, beforePlane)

    /**
     * Dispatch [event] to the first [handlers] entry that claims it. Invokes [beforePlane] before each
     * delegation, and a handler that answers [CommandOutcome.NotMine] is skipped to the next.
     */
    private suspend fun dispatchHandlers(
        handlers: List<CommandHandler>,
        event: Event,
        ctx: ConnectionContext,
        beforePlane: suspend () -> Unit
    ): Result? {
        for (handler in handlers) {
            // Only a handler that routes the event triggers the barrier. A list with no routing
            // handler leaves it untouched.
            if (!handler.routes(event)) continue
            beforePlane()
            when (val outcome = handler.handle(event, ctx)) {
                is CommandOutcome.Ok -> return Result.Accepted(outcome.message)
                is CommandOutcome.Rejected -> return Result.Rejected(outcome.message)
                // Declining after the barrier has run does not undo it, and later handlers still
                // get a turn.
                CommandOutcome.NotMine -> {} // This handler declined it; try the next.
            }
        }
        return null
    }

    /**
     * One submitted EVENT's settlement. [Done] carries a result settled by the ingest stages;
     * [Pending] waits for the queued durable write and maps its result.
     */
    sealed class Submitted {
        abstract suspend fun await(): Result

        class Done(val result: Result) : Submitted() {
            override suspend fun await(): Result = result
        }

        class Pending(
            private val ingest: EventIngest,
            private val event: Event,
            val reply: kotlinx.coroutines.Deferred<WriteResult>
        ) : Submitted() {
            /**
             * mapWrite runs only when this is awaited. An `Ephemeral` write result is published at
             * that point and never before.
             */
            override suspend fun await(): Result = ingest.mapWrite(event, reply.await())
        }
    }
}
