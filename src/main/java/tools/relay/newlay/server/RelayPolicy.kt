package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.RejectPrefix

/**
 * Policy hooks. Default methods accept everything except AUTH, so an
 * implementation only overrides where it has an opinion.
 */
public interface RelayPolicy {
    /**
     * Runs once per connection before any frame hooks.
     */
    public fun onConnect(ctx: ConnectionContext) {}

    /**
     * frameBytes lets a policy refuse oversized frames before parsing; the default accepts any
     * size.
     */
    public fun onFrame(
        ctx: ConnectionContext,
        frameBytes: Int,
    ): Decision = Decision.Accept

    public fun onMalformed(ctx: ConnectionContext) {}

    public fun onDisconnect(ctx: ConnectionContext) {}

    /**
     * Runs before signature checking, so rejecting here avoids verification cost.
     */
    public fun preVerify(
        ctx: ConnectionContext,
        event: Event,
    ): Decision = Decision.Accept

    /**
     * Runs only for events whose signature verified.
     */
    public fun postVerify(
        ctx: ConnectionContext,
        event: Event,
    ): Decision = Decision.Accept

    /**
     * Notification only; it returns no decision, so the event's outcome is settled elsewhere.
     */
    public fun onBadSignature(ctx: ConnectionContext) {}

    /** Authorization decision for a REQ's filter set (read-side gating). */
    public fun evaluateReq(
        ctx: ConnectionContext,
        subId: String,
        filters: List<Filter>,
    ): ReqDecision = ReqDecision.Accept(filters)

    /** NEG-OPEN authorization for a single [filter]. Default accepts. */
    public fun evaluateNegOpen(
        ctx: ConnectionContext,
        subId: String,
        filter: Filter,
    ): ReqDecision = ReqDecision.Accept(listOf(filter))

    /** COUNT authorization. Defaults to the REQ decision. */
    public fun evaluateCount(
        ctx: ConnectionContext,
        subId: String,
        filters: List<Filter>,
    ): ReqDecision = evaluateReq(ctx, subId, filters)

    /** Pre-AUTH policy. Default rejects with `auth not yet enabled`. */
    public fun preAuth(
        ctx: ConnectionContext,
        event: Event,
    ): Decision = Decision.Reject(RejectPrefix.Error, "auth not yet enabled")

    /** Called after an AUTH event has been verified. */
    public fun onAuthVerified(
        ctx: ConnectionContext,
        event: Event,
    ) {}

    /** Called when the policy changes for a connection. */
    public fun onPolicyUpdate(ctx: ConnectionContext) {}

    /** Policy that keeps every default hook. */
    public object AcceptAll : RelayPolicy
}
