package tools.relay.newlay.server

import kotlinx.serialization.json.JsonObject
import kotlin.time.TimeSource
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.RejectPrefix
import tools.relay.newlay.core.toHex
import tools.relay.newlay.core.wire.RelayMessage
import tools.relay.newlay.policy.AclSnapshot
import tools.relay.newlay.policy.BehaviorEvent
import tools.relay.newlay.policy.BehaviorScore
import tools.relay.newlay.policy.CostWeights
import tools.relay.newlay.policy.Defaults
import tools.relay.newlay.policy.EffectiveProfile
import tools.relay.newlay.policy.IpGate
import tools.relay.newlay.policy.LimitProfile
import tools.relay.newlay.policy.Nip42
import tools.relay.newlay.policy.ProfileFold
import tools.relay.newlay.policy.TokenBucket
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.config.WotExemptLimits
import tools.relay.newlay.store.QueryCostEstimate
import tools.relay.newlay.policy.countCost
import tools.relay.newlay.policy.filterCost

/**
 * The relay policy ([RelayPolicy]): per-connection rate and cost gates, ACL and
 * tier checks, PoW, NIP-42 AUTH and behavior scoring. Strike, fold and retune
 * live here; the resulting `limits` payload is pushed to the client.
 *
 * Connection/protocol rejects surface as [Decision.Reject]; query-level rejects
 * as [ReqDecision.Closed]. The [RejectPrefix] is chosen by the rule that fired.
 */
class PolicyEngine(
    /** NIP-42 relay URLs the AUTH `relay` tag must match. */
    private val relayUrls: List<String>,
    private val costWeights: CostWeights,
    /** Master switch: off ⇒ never emit `limits`. */
    private val limitsEnabled: Boolean,
    private val acl: AclSnapshotHolder,
    /** Built-in defaults the fold starts from. */
    private val baseProfile: LimitProfile = Defaults.profile,
    /** PoW bump step passed to the fold. */
    private val powBumpStep: Int = 0,
    /** WoT write gate; null ⇒ ungated. */
    private val wotWriteGate: WotWriteGateHook? = null,
    /** Per-IP gate and score parking; null ⇒ neither. */
    private val ipGate: IpGate? = null,
    /** Coordinator RPC predicate; matching events skip the per-connection event bucket and the WoT gate. */
    private val coordinatorRpc: ((Event, Set<PubKey>) -> Boolean)? = null,
    /** Coordinator output predicate; matching events skip every rate gate. */
    private val coordinatorOutput: ((Event, Set<PubKey>) -> Boolean)? = null,
    /** Open-context matcher; matching events may use the WoT-exempt lane and skip the WoT gate. */
    private val openContextVm: OpenContextVm? = null,
    /** WoT-exempt predicate; matching events use the exempt lane when it is enabled. */
    private val wotExempt: ((Event) -> Boolean)? = null,
    /** Limits of the WoT-exempt lane; only used when enabled. */
    private val wotExemptLimits: WotExemptLimits? = null,
    /** Store-backed query cost estimator, one estimate per filter (it may carry the chosen plans to a
     * [PlanCarrier] connection); null ⇒ the structural cost model alone. */
    private val estimator: ((ConnectionContext, List<Filter>) -> List<QueryCostEstimate>)? = null,
    /** Wall-clock source in milliseconds. */
    private val wallclockMillis: () -> Long = { currentWallclockMillis() },
    private val newChallenge: () -> String = { secureRandomBytes(32).toHex() },
) : RelayPolicy {

    companion object {
        /** AUTH attempts per minute + burst. */
        private const val AUTH_ATTEMPTS_PER_MIN = 12L
        private const val AUTH_ATTEMPTS_BURST = 6L

        /**
         * POSTINGS_PER_COST_UNIT — estimated postings per unit of REQ cost, so a query with
         * few estimated postings stays at the floor cost while a broad one climbs.
         */
        private const val POSTINGS_PER_COST_UNIT = 64L

        /** tokens for 1 (milli-token bucket units). */
        private const val TOKEN = 1000L

        /** Placeholder profile for a new connection until onConnect folds the real one. */
        private val EMPTY_FOLD_SENTINEL: EffectiveProfile =
            ProfileFold.fold(Defaults.profile, null, null, 1.0, 0)

        /** Count leading zero **bits** of an event id. */
        internal fun leadingZeroBits(bytes: ByteArray): Int {
            // Whole zero bytes add 8 each, and the first nonzero byte adds its leading zero bits
            // and ends the scan. Example: 00 00 1F .. gives 8 + 8 + 3 = 19. An all-zero id counts
            // every bit.
            var bits = 0
            for (b in bytes) {
                val v = b.toInt() and 0xFF
                if (v == 0) {
                    bits += 8
                    continue
                }
                var mask = 0x80
                while (v and mask == 0) {
                    bits++
                    mask = mask ushr 1
                }
                // Only the first nonzero byte is scanned; bits after it do not count toward
                // difficulty.
                break
            }
            return bits
        }
    }

    /** Monotonic origin for token-bucket time. */
    private val timeMark = TimeSource.Monotonic.markNow()

    /** The WoT-exempt lane, only when it is enabled. */
    private val lane: WotExemptLimits? = wotExemptLimits?.takeIf { it.enabled }

    private fun nowNanos(): Long = timeMark.elapsedNow().inWholeNanoseconds

    /** Per-connection mutable state, parked on the context by [onConnect]. */
    private class ConnState(
        /** The NIP-42 challenge pushed at connect; valid for this connection. */
        val challenge: String,
        profile: EffectiveProfile,
        initialScore: Int,
        lane: WotExemptLimits?,
    ) {
        var profile: EffectiveProfile = profile
        var generation: Long = profile.generation
        val behavior: BehaviorScore = BehaviorScore(initialScore)

        // --- rate -----------------------------------------------------------
        val messages: TokenBucket = bucket(profile.messagesPerMin)
        val bytesIn: TokenBucket = bucket(profile.bytesInPerMin)
        val events: TokenBucket = bucket(profile.publishingRateLimit)
        val reqCount: TokenBucket = bucket(profile.filterRateLimit)

        /** REQ cost budget. */
        val reqCost: TokenBucket = bucket(profile.reqCostBudget)

        // --- AUTH anti-flood ------------------------------------------------
        val authAttempts: TokenBucket = TokenBucket(
            AUTH_ATTEMPTS_PER_MIN,
            AUTH_ATTEMPTS_BURST,
        )

        /** Bytes of the frame currently being processed (set by onFrame, read by preVerify). */
        var pendingFrameBytes: Int = 0

        /** Last `limits` payload sent — push only on change. */
        var lastSentLimits: JsonObject? = null

        /** Lane buckets exist only when the WoT-exempt lane is enabled. */
        val laneEvents: TokenBucket? = lane?.takeIf { it.eventsPerMin > 0 }
            ?.let { TokenBucket(it.eventsPerMin.toLong(), it.eventsBurst.toLong()) }
        /**
         * The lane byte bucket uses bytesPerMin as both rate and burst; with a rate of 0 the
         * bucket is absent and bytes are not limited.
         */
        val laneBytes: TokenBucket? = lane?.takeIf { it.bytesPerMin > 0L }
            ?.let { TokenBucket(it.bytesPerMin, it.bytesPerMin) }

        // --- behavior one-tick-per-minute tripwire --------------------------
        var lastTickMinute: Long = Long.MIN_VALUE

        fun retune(newProfile: EffectiveProfile, nowNanos: Long) {
            profile = newProfile
            // Retune sets rate and burst equal, keeping the one-minute burst rule from bucket();
            // AUTH and lane buckets are left as they are.
            messages.retune(newProfile.messagesPerMin.toLong(), newProfile.messagesPerMin.toLong(), nowNanos)
            bytesIn.retune(newProfile.bytesInPerMin.toLong(), newProfile.bytesInPerMin.toLong(), nowNanos)
            events.retune(newProfile.publishingRateLimit.toLong(), newProfile.publishingRateLimit.toLong(), nowNanos)
            reqCount.retune(newProfile.filterRateLimit.toLong(), newProfile.filterRateLimit.toLong(), nowNanos)
            reqCost.retune(newProfile.reqCostBudget.toLong(), newProfile.reqCostBudget.toLong(), nowNanos)
        }

        companion object {
            /** Rates are tokens/min; burst = full-minute capacity. */
            fun bucket(perMin: Int): TokenBucket =
                TokenBucket(perMin.toLong(), perMin.toLong())
        }
    }

    // --- fold + retune -------------------------------------------------------

    /** The current ACL snapshot. */
    private fun snapshot(): AclSnapshot = acl.snapshot

    // Every hook except onDisconnect requires onConnect to have run first; onDisconnect instead
    // returns quietly.
    private fun state(ctx: ConnectionContext): ConnState = ctx.policyState as? ConnState
        ?: error("PolicyEngine hook before onConnect")

    /**
     * Resolve the highest-rank tier among this connection's AUTHed pubkeys,
     * else the anonymous tier, and fold it with the behavior multiplier.
     */
    private fun fold(ctx: ConnectionContext, s: ConnState): EffectiveProfile {
        val snap = snapshot()
        // Among the AUTHed pubkeys the highest-ranked tier wins; with no AUTH, or no resolvable
        // tier, the anonymous tier applies.
        val tier = ProfileFold.highestRankTier(
            ctx.authedPubkeys.map { snap.resolve(it) },
        ) ?: snap.resolveAnonymous()
        val mult = s.behavior.multiplier
        return ProfileFold.fold(
            defaults = baseProfile,
            tier = tier,
            adminOverlay = null,
            behaviorMultiplier = mult,
            powBumpStep = powBumpStep,
            generation = ++s.generation,
        )
    }

    /**
     * Best-case profile: the highest-rank tier on the relay, the ceiling
     * rendered next to the connection's own limits.
     */
    private fun foldBest(): EffectiveProfile {
        val snap = snapshot()
        val tier = ProfileFold.highestRankTier(
            snap.tiersByName.values.toList(),
        ) ?: snap.resolveAnonymous()
        // The best-case fold uses behavior multiplier 1.0, so it shows the tier ceiling without
        // this connection's penalty.
        return ProfileFold.fold(baseProfile, tier, null, 1.0, powBumpStep)
    }

    private fun pushLimits(ctx: ConnectionContext, s: ConnState, force: Boolean) {
        if (!limitsEnabled) return
        val effective = LimitsRenderer.limitsPayload(s.profile, foldBest())
        // Without force, the payload is sent only when it differs from the last one sent, so a
        // re-fold that changes nothing pushes nothing.
        if (force || effective != s.lastSentLimits) {
            s.lastSentLimits = effective
            ctx.push(RelayMessage.Limits(effective))
        }
    }

    /** Record one behavior event + fire the strike arm on a ladder crossing. */
    private fun strike(ctx: ConnectionContext, s: ConnState, event: BehaviorEvent, nowMs: Long) {
        // The minute index (ms / 60,000) is the behavior clock; a non-null result means a ladder
        // step was crossed.
        if (s.behavior.record(event, nowMs / 60_000L) != null) {
            onBehaviorStep(ctx, s)
        }
    }

    /** Decay tick at most once per minute per connection, on the frame path. */
    private fun minuteTick(ctx: ConnectionContext, s: ConnState, nowMs: Long) {
        val minute = nowMs / 60_000L
        // Only the first frame in each wall-clock minute runs the decay tick. Long.MIN_VALUE makes
        // the first frame always tick.
        if (minute == s.lastTickMinute) return
        s.lastTickMinute = minute
        if (s.behavior.tick(minute) != null) {
            onBehaviorStep(ctx, s)
        }
    }

    /**
     * Behavior has stepped → re-fold + retune + re-limits + a NOTICE if the
     * throttle arm moved pow.min_difficulty.
     */
    private fun onBehaviorStep(ctx: ConnectionContext, s: ConnState) {
        val beforePow = s.profile.minPowDifficulty
        // The pow minimum is read before retune and after it, so the NOTICE reports the change
        // from this step only.
        s.retune(fold(ctx, s), nowNanos())
        pushLimits(ctx, s, false)
        val afterPow = s.profile.minPowDifficulty
        if (afterPow > beforePow) {
            ctx.push(
                RelayMessage.Notice(
                    RejectPrefix.Pow.format(
                        "required difficulty raised to $afterPow for this connection (behavior throttle)",
                    ),
                ),
            )
        } else if (afterPow < beforePow) {
            ctx.push(
                RelayMessage.Notice(
                    RejectPrefix.Pow.format("required difficulty back to $afterPow for this connection"),
                ),
            )
        }
    }

    /**
     * Reject helper: fire the behavior arm FIRST (retune/Notice), then surface
     * the verdict — so a crossing is observable before the triggering verdict.
     */
    private fun reject(
        ctx: ConnectionContext,
        s: ConnState,
        prefix: RejectPrefix,
        message: String,
        behaviorEvent: BehaviorEvent,
        nowMs: Long,
    ): Decision.Reject {
        // strike() runs first so that any retune, limits or NOTICE reaches the client before the
        // rejection itself.
        strike(ctx, s, behaviorEvent, nowMs)
        return Decision.Reject(prefix, message)
    }

    private fun closed(
        ctx: ConnectionContext,
        s: ConnState,
        prefix: RejectPrefix,
        message: String,
        behaviorEvent: BehaviorEvent,
        nowMs: Long,
    ): ReqDecision.Closed {
        strike(ctx, s, behaviorEvent, nowMs)
        return ReqDecision.Closed(prefix, message)
    }

    // --- connection lifecycle ------------------------------------------------

    override fun onConnect(ctx: ConnectionContext) {
        // A score parked for this IP re-seeds the behavior score; otherwise start at 60.
        val parked = ipGate?.let { it.parkedScore(ctx.remoteHost, wallclockMillis()) }
        // A parked score is reseeded using how many minutes have passed since it was parked.
        val initialScore = if (parked != null) {
            BehaviorScore.reseed(parked.score, parked.minutesAway)
        } else {
            60
        }
        // The sentinel is only there so the buckets can be built; the retune right after replaces
        // it with the real fold.
        val s = ConnState(newChallenge(), EMPTY_FOLD_SENTINEL, initialScore, lane)
        // State must be on the context before fold and before any hook, or state() throws.
        ctx.policyState = s
        s.retune(fold(ctx, s), nowNanos())
        // NIP-42 challenge pushed at connect, before the client's first REQ.
        ctx.push(RelayMessage.Auth(s.challenge))
        pushLimits(ctx, s, true)
    }

    override fun onDisconnect(ctx: ConnectionContext) {
        val s = ctx.policyState as? ConnState ?: return
        // Only scores below the start value of 60 are parked for the IP, so a reconnect cannot
        // reset a lowered score back to 60.
        if (s.behavior.score < 60) {
            ipGate?.parkScore(ctx.remoteHost, s.behavior.score, wallclockMillis())
        }
    }

    // --- frame gate ----------------------------------------------------------

    override fun onFrame(ctx: ConnectionContext, frameBytes: Int): Decision {
        val s = state(ctx)
        val nowMs = wallclockMillis()
        val nowNs = nowNanos()
        minuteTick(ctx, s, nowMs)
        // Two independent gates: message rate + inbound bytes.
        if (!s.messages.tryCharge(TOKEN, nowNs)) {
            return reject(ctx, s, RejectPrefix.RateLimited,
                "too many messages (limit ${s.profile.messagesPerMin}/min); slow down",
                BehaviorEvent.RateHit, nowMs)
        }
        // Bytes are charged at TOKEN each, so the bucket holds bytesInPerMin × 1000 milli-tokens.
        if (!s.bytesIn.tryCharge(frameBytes.toLong() * TOKEN, nowNs)) {
            return reject(ctx, s, RejectPrefix.RateLimited,
                "inbound byte budget exceeded (limit ${s.profile.bytesInPerMin} bytes/min); slow down",
                BehaviorEvent.RateHit, nowMs)
        }
        // Saved so preVerify can refund this frame's charge for exempt or lane events.
        s.pendingFrameBytes = frameBytes
        return Decision.Accept
    }

    override fun onMalformed(ctx: ConnectionContext) {
        strike(ctx, state(ctx), BehaviorEvent.Malformed, wallclockMillis())
    }

    override fun onBadSignature(ctx: ConnectionContext) {
        strike(ctx, state(ctx), BehaviorEvent.BadSig, wallclockMillis())
    }

    // --- write path ----------------------------------------------------------

    override fun preVerify(ctx: ConnectionContext, event: Event): Decision {
        val s = state(ctx)
        val p = s.profile
        val nowMs = wallclockMillis()
        val nowNs = nowNanos()

        // Event-pipeline budget: base + tags + inline-content bytes.
        val costTokens = TOKEN +
            event.tags.size.toLong() * TOKEN / 50L +
            event.content.length.toLong() * TOKEN / 8192L

        val coord = coordinatorRpc?.invoke(event, ctx.authedPubkeys) == true
        val openCtx = !coord && openContextVm?.matches(event) == true
        // pendingFrameBytes is read once and cleared, so a second preVerify without a new onFrame
        // sees 0 and cannot refund the same frame twice.
        val pendingFrameBytes = s.pendingFrameBytes
        s.pendingFrameBytes = 0
        // Coordinator output skips every rate gate; the frame's message and byte charge is refunded.
        val outputExempt = coordinatorOutput?.invoke(event, ctx.authedPubkeys) == true
        // Output-exempt events are charged nothing here; the refund returns the one message token
        // and the frame's byte tokens that onFrame already took. A zero pendingFrameBytes means no
        // frame charge was recorded for this event, so nothing is refunded.
        if (outputExempt) {
            if (pendingFrameBytes > 0) {
                s.messages.refund(TOKEN)
                s.bytesIn.refund(pendingFrameBytes.toLong() * TOKEN)
            }
        } else if (lane != null
            && (coord || openCtx || wotExempt?.invoke(event) == true)
        ) {
            // WoT-exempt lane: its own buckets replace the per-connection rate gates.
            val byteCost = if (pendingFrameBytes > 0) pendingFrameBytes else event.content.length
            // A null lane bucket (rate 0 in the lane limits) skips that check, since null == false
            // is false.
            if (s.laneEvents?.tryCharge(costTokens, nowNs) == false) {
                // Lane rejects return a plain Decision.Reject without strike(), so hitting lane
                // limits does not move the behavior score.
                return Decision.Reject(RejectPrefix.RateLimited, "WoT-exempt events too fast (limit ${lane.eventsPerMin}/min); slow down")
            }
            if (s.laneBytes?.tryCharge(byteCost.toLong() * TOKEN, nowNs) == false) {
                return Decision.Reject(RejectPrefix.RateLimited, "WoT-exempt byte budget exceeded (limit ${lane.bytesPerMin} bytes/min); slow down")
            }
            val ipGate = ipGate
            if (ipGate != null && !ipGate.chargeLaneEvent(ctx.remoteHost, nowMs, lane.eventsPerMinPerIp)) {
                return Decision.Reject(RejectPrefix.RateLimited, "too many WoT-exempt events from your IP; slow down")
            }
            // The lane replaces the per-connection gates, so the frame's message and byte charge
            // from onFrame is given back once all lane charges pass.
            if (pendingFrameBytes > 0) {
                s.messages.refund(TOKEN)
                s.bytesIn.refund(pendingFrameBytes.toLong() * TOKEN)
            }
        } else {
            // Coordinator RPCs skip the per-connection event bucket.
            if (!coord && !s.events.tryCharge(costTokens, nowNs)) {
                return reject(ctx, s, RejectPrefix.RateLimited,
                    "publishing too fast (limit ${p.publishingRateLimit} events/min); slow down or AUTH for higher limits",
                    BehaviorEvent.RateHit, nowMs)
            }
            // Shared per-IP event bucket.
            val ipGate = ipGate
            if (ipGate != null && !ipGate.chargeEvent(ctx.remoteHost, nowMs)) {
                return reject(ctx, s, RejectPrefix.RateLimited,
                    "too many events from your IP; slow down", BehaviorEvent.RateHit, nowMs)
            }
        }

        // Content restrictions.
        if (event.tags.size > p.maxEventTags) {
            return reject(ctx, s, RejectPrefix.Invalid,
                "too many tags (${event.tags.size} > max ${p.maxEventTags})",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        if (event.content.length > p.maxContentLength) {
            return reject(ctx, s, RejectPrefix.Invalid,
                "content too long (${event.content.length} > max ${p.maxContentLength} chars)",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        for (req in p.requiredTags) {
            val present = event.tags.any { it.isNotEmpty() && it[0] == req }
            if (!present) {
                return reject(ctx, s, RejectPrefix.Invalid,
                    "missing required tag \"$req\"", BehaviorEvent.RejectedEvent, nowMs)
            }
        }
        // created_at is in seconds while the window is in milliseconds, so the bound is computed
        // in ms and then divided by 1000. Example: nowMs 1,700,000,000,000 with a 600,000 ms
        // window gives a floor of 1,699,999,400 seconds.
        if (event.createdAt < (nowMs - p.createdAtMsecsAgo) / 1000L) {
            return reject(ctx, s, RejectPrefix.Invalid,
                "created_at too far in the past (window ${p.createdAtMsecsAgo} ms)",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        if (event.createdAt > (nowMs + p.createdAtMsecsAhead) / 1000L) {
            return reject(ctx, s, RejectPrefix.Invalid,
                "created_at too far in the future (window ${p.createdAtMsecsAhead} ms)",
                BehaviorEvent.RejectedEvent, nowMs)
        }

        // AUTH events are reserved.
        if (event.kind == 22242) {
            return reject(ctx, s, RejectPrefix.Invalid,
                "kind 22242 is reserved for AUTH messages",
                BehaviorEvent.RejectedEvent, nowMs)
        }

        // Access control — lookups against the snapshot, no store access.
        val snap = snapshot()
        if (snap.isEventBanned(event.id)) {
            return reject(ctx, s, RejectPrefix.Blocked, "this event is banned on this relay",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        if (!snap.kindAllowed(event.kind)) {
            return reject(ctx, s, RejectPrefix.Blocked, "event kind ${event.kind} is not accepted here",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        val tier = snap.resolve(event.pubkey)
        // A negative rank marks a banned pubkey; this is decided on the event's author, not on the
        // connection's AUTHed keys.
        if (tier.rank < 0) {
            return reject(ctx, s, RejectPrefix.Blocked, "this pubkey is banned on this relay",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        // Kind and write rules come from the author's tier merged over the base profile, not from
        // the connection's folded profile.
        val merged = ProfileFold.merge(baseProfile, tier.profile)
        // Per-tier blocked kinds.
        if (merged.blockedEventKinds.orEmpty().contains(event.kind)) {
            return reject(ctx, s, RejectPrefix.Blocked, "event kind ${event.kind} is not accepted here",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        // Per-tier accepted kinds: a non-empty accepted set means ONLY those kinds may be written.
        val effAllowed = merged.acceptedEventKinds.orEmpty()
        // An empty or absent accepted set allows every kind that was not blocked above.
        if (effAllowed.isNotEmpty() && event.kind !in effAllowed) {
            return reject(ctx, s, RejectPrefix.Blocked, "event kind ${event.kind} is not accepted here",
                BehaviorEvent.RejectedEvent, nowMs)
        }

        // Write permission of the event author's tier.
        if (merged.canWrite != true) {
            // With no AUTH yet, auth-required invites the client to AUTH; an AUTHed connection
            // gets restricted, because AUTH would not help.
            return if (ctx.authedPubkeys.isEmpty()) {
                reject(ctx, s, RejectPrefix.AuthRequired,
                    "authenticate (NIP-42) to publish events", BehaviorEvent.RejectedEvent, nowMs)
            } else {
                reject(ctx, s, RejectPrefix.Restricted,
                    "the event author's key is not allowed to publish here",
                    BehaviorEvent.RejectedEvent, nowMs)
            }
        }

        // WoT write gate; coordinator RPCs and open-context events bypass it.
        wotWriteGate?.let {
            if (!coord && !openCtx) {
                // A tier counts as named when its name differs from the anonymous tier, so the WoT
                // gate can treat resolved authors apart from anonymous ones.
                val named = tier.name != snap.resolveAnonymous().name
                it.rejectReason(event, named)?.let { reason ->
                    return reject(ctx, s, RejectPrefix.Restricted, reason, BehaviorEvent.RejectedEvent, nowMs)
                }
            }
        }

        // Min PoW: the id must carry the required difficulty, and a committed
        // nonce target may not be below it either.
        val minPow = p.minPowDifficulty
        // A minimum of 0 or less disables both the id check and the committed-target check.
        if (minPow > 0) {
            val actual = leadingZeroBits(event.id.bytes)
            if (actual < minPow) {
                return reject(
                    ctx,
                    s,
                    RejectPrefix.Pow,
                    "difficulty $actual is less than the required $minPow",
                    BehaviorEvent.RejectedEvent,
                    nowMs,
                )
            }

            // Only the first "nonce" tag with at least three entries is read; a non-numeric target
            // is ignored, not rejected.
            val committedTarget = event.tags
                .firstOrNull { it.size >= 3 && it[0] == "nonce" }
                ?.get(2)
                ?.toIntOrNull()
            if (committedTarget != null && committedTarget < minPow) {
                return reject(
                    ctx,
                    s,
                    RejectPrefix.Pow,
                    "committed target $committedTarget is less than the required $minPow",
                    BehaviorEvent.RejectedEvent,
                    nowMs,
                )
            }
        }
        return Decision.Accept
    }

    override fun postVerify(ctx: ConnectionContext, event: Event): Decision {
        val s = state(ctx)
        val nowMs = wallclockMillis()
        // Protected events may only be published by their AUTHed author.
        if (event.isProtected && event.pubkey !in ctx.authedPubkeys) {
            return if (ctx.authedPubkeys.isEmpty()) {
                reject(ctx, s, RejectPrefix.AuthRequired,
                    "this event may only be published by its author; AUTH first",
                    BehaviorEvent.RejectedEvent, nowMs)
            } else {
                reject(ctx, s, RejectPrefix.Restricted,
                    "protected events may only be published by their author",
                    BehaviorEvent.RejectedEvent, nowMs)
            }
        }
        // Positive behavior — a verified event by an AUTHed pubkey.
        if (event.pubkey in ctx.authedPubkeys) {
            strike(ctx, s, BehaviorEvent.AcceptedAuthedEvent, nowMs)
        }
        return Decision.Accept
    }

    // --- read path -----------------------------------------------------------

    override fun evaluateReq(
        ctx: ConnectionContext,
        subId: String,
        filters: List<Filter>,
    ): ReqDecision = evaluate(ctx, subId, filters, count = false)

    override fun evaluateCount(
        ctx: ConnectionContext,
        subId: String,
        filters: List<Filter>,
    ): ReqDecision = evaluate(ctx, subId, filters, count = true)

    override fun evaluateNegOpen(
        ctx: ConnectionContext,
        subId: String,
        filter: Filter,
    ): ReqDecision {
        val s = state(ctx)
        val p = s.profile
        val nowMs = wallclockMillis()
        val nowNs = nowNanos()

        // NEG-OPEN takes a single filter and skips the subscription cap, the read check and the
        // limit clamp that a REQ applies.
        if (!p.canSync) {
            return closed(ctx, s, RejectPrefix.Blocked,
                "sync not allowed for this connection", BehaviorEvent.RejectedEvent, nowMs)
        }
        if (subId.length > p.maxSubIdLength) {
            return closed(ctx, s, RejectPrefix.Invalid,
                "subscription id too long (${subId.length} > max ${p.maxSubIdLength})",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        if (!s.reqCount.tryCharge(TOKEN, nowNs)) {
            return closed(ctx, s, RejectPrefix.RateLimited,
                "too many subscription requests (limit ${p.filterRateLimit}/min); slow down",
                BehaviorEvent.RateHit, nowMs)
        }
        val cost = reqCost(ctx, listOf(filter), p, count = false)
        if (!s.reqCost.tryCharge(cost * TOKEN, nowNs)) {
            return closed(
                ctx,
                s,
                RejectPrefix.RateLimited,
                "query cost $cost exceeds your current budget; narrow your filters",
                BehaviorEvent.RateHit,
                nowMs,
            )
        }
        return ReqDecision.Accept(listOf(filter))
    }

    private fun evaluate(
        ctx: ConnectionContext,
        subId: String,
        filters: List<Filter>,
        count: Boolean,
    ): ReqDecision {
        val s = state(ctx)
        val p = s.profile
        val nowMs = wallclockMillis()
        val nowNs = nowNanos()

        // Replacing a live subscription does not count against the concurrency cap; COUNT never does.
        if (!count && !ctx.hasSubscription(subId) && ctx.subscriptionCount >= p.maxSubscriptions) {
            return closed(
                ctx, s, RejectPrefix.RateLimited,
                "too many concurrent subscriptions (max ${p.maxSubscriptions}); CLOSE one first",
                BehaviorEvent.RateHit, nowMs,
            )
        }

        if (filters.size > p.maxFilters) {
            return closed(ctx, s, RejectPrefix.Invalid,
                "too many filters (${filters.size} > max ${p.maxFilters})",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        if (subId.length > p.maxSubIdLength) {
            return closed(ctx, s, RejectPrefix.Invalid,
                "subscription id too long (${subId.length} > max ${p.maxSubIdLength})",
                BehaviorEvent.RejectedEvent, nowMs)
        }
        // The request-rate token and the cost are charged before the read permission check, so
        // denied reads still use budget.
        if (!s.reqCount.tryCharge(TOKEN, nowNs)) {
            return closed(ctx, s, RejectPrefix.RateLimited,
                "too many subscription requests (limit ${p.filterRateLimit}/min); slow down",
                BehaviorEvent.RateHit, nowMs)
        }
        val cost = reqCost(ctx, filters, p, count)
        // Cost is in whole units; multiplying by TOKEN turns it into the bucket's milli-token
        // units.
        if (!s.reqCost.tryCharge(cost * TOKEN, nowNs)) {
            return closed(
                ctx,
                s,
                RejectPrefix.RateLimited,
                "query cost $cost exceeds your current budget; narrow your filters",
                BehaviorEvent.RateHit,
                nowMs,
            )
        }

        // A key that did AUTH but still may not read gets `restricted:`, not auth-required.
        if (!p.canRead) {
            return if (ctx.authedPubkeys.isEmpty()) {
                closed(ctx, s, RejectPrefix.AuthRequired,
                    "authenticate (NIP-42) to read from this relay",
                    BehaviorEvent.RejectedEvent, nowMs)
            } else {
                closed(ctx, s, RejectPrefix.Restricted,
                    "your key is not allowed to read from this relay",
                    BehaviorEvent.RejectedEvent, nowMs)
            }
        }

        // Per-filter clamp: a missing limit or one above the cap becomes the cap.
        val clamped = filters.map { f ->
            val lim = f.limit
            // A missing limit becomes the cap too, so every accepted filter carries an explicit
            // limit no greater than maxLimit.
            if (lim == null || lim > p.maxLimit) f.withLimit(p.maxLimit) else f
        }
        return ReqDecision.Accept(clamped)
    }

    /**
     * Structural cost of a REQ (or of a COUNT when [count]). With a store
     * estimator wired, the cost is raised to the estimated postings of the
     * indexed filters ÷ [POSTINGS_PER_COST_UNIT], then clamped to the cost
     * weights' range.
     */
    private fun reqCost(
        ctx: ConnectionContext,
        filters: List<Filter>,
        p: EffectiveProfile,
        count: Boolean,
    ): Int {
        val base = if (count) {
            countCost(filters, p.maxLimit, costWeights)
        } else {
            filterCost(filters, p.maxLimit, costWeights)
        }
        val est = estimator ?: return base
        var postingCost = 0L
        for (e in est(ctx, filters)) {
            if (e.indexed && e.estPostings >= 0) {
                // Unindexed filters and negative estimates add nothing. Example: 6400 postings
                // over 64 gives 100 units.
                postingCost += e.estPostings / POSTINGS_PER_COST_UNIT
            }
        }
        // The larger of the structural cost and the posting cost wins, then it is clamped.
        // Example: base 5, postings cost 100, maxCost 50 gives 50.
        return kotlin.math.max(base.toLong(), postingCost)
            .coerceIn(costWeights.minCost.toLong(), costWeights.maxCost.toLong()).toInt()
    }

    // --- AUTH ----------------------------------------------------------------

    override fun preAuth(ctx: ConnectionContext, event: Event): Decision {
        val s = state(ctx)
        val nowMs = wallclockMillis()
        // AUTH flood guard, charged before validation.
        if (!s.authAttempts.tryCharge(TOKEN, nowNanos())) {
            return reject(ctx, s, RejectPrefix.RateLimited,
                "too many AUTH attempts; slow down", BehaviorEvent.RateHit, nowMs)
        }
        return when (val r = Nip42.validate(event, s.challenge, relayUrls, nowMs)) {
            is Nip42.Result.Valid -> Decision.Accept
            is Nip42.Result.Invalid -> reject(ctx, s, RejectPrefix.Invalid, r.reason,
                BehaviorEvent.RejectedEvent, nowMs)
        }
    }

    override fun onAuthVerified(ctx: ConnectionContext, event: Event) {
        // Re-fold with the newly AUTHed pubkey and always push `limits`.
        refoldAndPush(ctx, force = true)
    }

    override fun onPolicyUpdate(ctx: ConnectionContext) {
        // Within-connection re-fold; `limits` is pushed only if it changed.
        refoldAndPush(ctx, force = false)
    }

    private fun refoldAndPush(ctx: ConnectionContext, force: Boolean) {
        val s = state(ctx)
        s.retune(fold(ctx, s), nowNanos())
        pushLimits(ctx, s, force)
    }
}
