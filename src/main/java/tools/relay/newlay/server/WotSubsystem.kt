package tools.relay.newlay.server

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.policy.RuntimeSettingsHolder
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.config.RelayConfig
import tools.relay.newlay.store.SpamOracle
import tools.relay.newlay.store.Store
import tools.relay.newlay.wot.GrapeRank
import tools.relay.newlay.wot.WotDatabases
import tools.relay.newlay.wot.WotService
import tools.relay.newlay.wot.WotSpamOracle
import tools.relay.newlay.wot.WotSpamSettings
import tools.relay.newlay.wot.WotTierApplier
import tools.relay.newlay.wot.WotTierRule
import tools.relay.newlay.wot.WotWriteGate

/**
 * The in-process WoT layer: GrapeRank over the local graph, the spam oracle, the write-gate, and the
 * optional tier-applier. It shares the relay event store; [WotService] is fed from the store's batch
 * subscription and its observers are recomputed on each tick. The loop runs in its own coroutine scope.
 *
 * The primary observer and the spam influence cutoff are read live from the
 * [tools.relay.newlay.policy.RuntimeSettingsHolder] (`wot.primaryObserverHex` and
 * `wot.spamInfluenceCutoff`). Call [start] / [stop] to run and halt the pump.
 */
class WotSubsystem private constructor(
    private val store: Store,
    private val dbs: WotDatabases,
    val spamOracle: SpamOracle,
    val writeGate: WotWriteGate,
    private val service: WotService?,
    private val applier: WotTierApplier?,
    private val clock: () -> Long,
    private val primaryObserver: () -> PubKey?,
    private val trustedCutoff: () -> Double,
    private val computeEnabled: () -> Boolean,
) {
    // The WoT pump and the tier-applier run as a detached coroutine, halted on [stop].
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The primary observer's GrapeRank summary, or null if no primary observer is configured. */
    fun status(): WotStatus? {
        // Re-read on every call, so a runtime settings change shows up immediately; an unparsable
        // hex yields whatever PubKey.parse returns.
        val observer = primaryObserver() ?: return null
        val trusted = trustedCutoff()
        return WotStatus(observer.hex, trusted, GrapeRank.summary(store.env, dbs, observer, trusted))
    }

    /** Recompute the primary observer's scores now. */
    internal suspend fun recomputeNow() {
        val observer = primaryObserver() ?: return
        GrapeRank.computeAndStore(store, dbs, observer, clock())
    }

    /** Start the background pump (subscribe → feed batches → tick → compute and apply tiers). No-op when no observers are configured. */
    fun start() {
        val service = service ?: return
        // Each call launches another pump with its own subscription; start is expected once.
        scope.launch { pump(service, applier) }
    }

    /** Halt the background pump. */
    fun stop() {
        // Cancelling the scope is final: a later start() launches into a cancelled scope and the
        // pump never runs.
        scope.cancel()
    }

    private suspend fun pump(service: WotService, applier: WotTierApplier?) {
        val sub = store.notifications.subscribe(COMPONENT)
        try {
            // Checks the subsystem scope rather than the coroutine, so stop() ends the loop at the
            // next iteration even if the receive already returned.
            while (scope.isActive) {
                // Wake on a new batch, or time out after a second to tick. When compute is disabled, batches are
                // still drained but GrapeRank compute and tier application are skipped.
                val batch = withTimeoutOrNull(1.seconds) { sub.batches.receive() }
                if (batch != null) service.onBatch(batch)
                // The check runs after every wake, batch or timeout, so toggling compute off takes
                // effect within about a second without losing queued batches.
                if (computeEnabled()) {
                    for (observer in service.tick()) {
                        GrapeRank.computeAndStore(store, dbs, observer, clock())
                        // Tiers are applied only after this observer's scores are stored, so the
                        // applier reads fresh values.
                        applier?.applyForObserver(observer)
                    }
                }
            }
        } finally {
            // Runs on cancellation too, so the store never keeps a dead "wot" subscriber after
            // stop().
            sub.cancel()
        }
    }

    companion object {
        /**
         * Wire the WoT subsystem from [config]. The observers to score are the tier rules' observers, the
         * configured primary observer and the runtime primary observer; GrapeRank is one computation per
         * observer over the shared graph. No service is created when there are no observers.
         */
        fun create(
            config: RelayConfig,
            store: Store,
            dbs: WotDatabases,
            actor: PolicyActor,
            clock: () -> Long,
            runtimeSettings: RuntimeSettingsHolder,
        ): WotSubsystem {
            val wot = config.wot
            // Live values, read from the holder on each call.
            val primaryObserver: () -> PubKey? = {
                runtimeSettings.settings.wot.primaryObserverHex?.let(PubKey::parse)
            }
            val trustedCutoff: () -> Double = { runtimeSettings.settings.wot.spamInfluenceCutoff }
            val computeEnabled: () -> Boolean = { runtimeSettings.settings.wotComputeEnabled }
            // Built per call, so the oracle and gate always see the current observer and cutoff.
            val settings = { WotSpamSettings(primaryObserver(), trustedCutoff()) }
            val spamOracle = WotSpamOracle(store.env, dbs, settings)
            val writeGate = WotWriteGate(store.env, dbs, settings)
            val tierRules =
                wot.tierRules.map { WotTierRule(it.observer, it.influenceThreshold, it.tier) }
            // With no tier rules no ACL changes are ever made, only scoring.
            val applier =
                if (tierRules.isEmpty()) null else WotTierApplier(store, dbs, tierRules, PolicyActorAclMutator(actor))
            val observers = buildSet {
                applier?.observers?.let(::addAll)
                wot.primaryObserver?.let(::add)
                // The runtime primary observer is scored too; it may differ from the configured one.
                primaryObserver()?.let(::add)
            }
            // The observer set is fixed here; a runtime primary observer set later is not added to
            // the service, though status() and recomputeNow() still use the live value.
            val service = if (observers.isEmpty()) null else WotService(observers, clock) {}
            return WotSubsystem(
                store, dbs, spamOracle, writeGate, service, applier, clock, primaryObserver, trustedCutoff,
                computeEnabled,
            )
        }

        private const val COMPONENT = "wot"
    }
}
