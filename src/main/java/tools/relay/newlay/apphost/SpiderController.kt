package tools.relay.newlay.apphost

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.policy.config.SpiderSettings
import tools.relay.newlay.server.RelayNode
import tools.relay.newlay.spider.SpiderService

/**
 * Lifecycle of the spider.
 *
 * The controller is **reactive**: instead of starting on construction it watches [RelayNode.runtimeSettings] on a poll and
 * reconciles — the spider runs while `spider_enabled && spider_owners.isNotEmpty()`, stops when either falls false.
 * A spider-config change is applied as a stop-then-(re)start, not a hot reload.
 *
 * [onChange] fires whenever the live spider instance changes, carrying the new instance, or `null` when the
 * spider is paused or could not be started.
 */
class SpiderController(
    private val node: RelayNode,
    private val heartbeatIntervalSecs: Int,
    private val onChange: (SpiderService?) -> Unit,
    private val pollMillis: Long = 5000
) {
    private var current: SpiderService? = null
    /** The runtime settings the [current] instance is running with, for change detection. */
    private var currentConfig: SpiderSettings? = null
    private var heartbeat: Job? = null
    /**
     * SupervisorJob keeps a failed heartbeat child from cancelling the poll loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun start() {
        scope.launch {
            while (isActive) {
                // Catching Throwable here also catches cancellation, but the loop still ends
                // because delay throws again once the scope is cancelled.
                try { reconcile() } catch (_: Throwable) { /* one bad tick must not kill the loop */ }
                delay(pollMillis)
            }
        }
    }

    /** Bring the running state in line with the config — only the changed thing moves:
     *  a running spider is left untouched unless its runtime config changed (then stop + immediate re-start). */
    private suspend fun reconcile() {
        val settings = node.runtimeSettings.settings
        val want = settings.spiderEnabled && settings.spiderOwners.isNotEmpty()
        val wantConfig = settings.spiderSettings()
        // Comparing by value means an equal but freshly built settings object does not cause a
        // restart; only a real config change does.
        if (want && current != null && currentConfig == wantConfig) return // running, unchanged
        if (!want && current == null) return
        if (want) {
            // (Re)start — to re-arm with a new config, or to leave the paused state.
            // Stop the old instance first, then bring up the new one.
            heartbeat?.cancel(); heartbeat = null
            // Stopping the old instance before starting the new one keeps two spiders from running
            // at once; the stop can take up to the timeout.
            current?.let { stopService(it) }
            val svc = startSpider(node)
            current = svc
            // A failed start clears the stored config, so the next tick sees a mismatch and tries
            // to start again instead of returning early.
            currentConfig = if (svc != null) wantConfig else null
            onChange(svc)
            if (svc != null) {
                // The heartbeat runs in the controller's own scope, so cancelling the scope in
                // stop ends it too.
                heartbeat = startSpiderHeartbeat(scope, svc, heartbeatIntervalSecs)
                Log.info("spider") { "spider (re)started (${svc.status().size} owner(s))" }
            }
        } else {
            heartbeat?.cancel(); heartbeat = null
            current?.let { stopService(it) }; current = null; currentConfig = null
            onChange(null)
            Log.info("spider") { "spider paused" }
        }
    }

    /** App/daemon quit: stop the watcher (no further reconciles) and stop any running
     *  spider, each stop bounded by [STOP_TIMEOUT_MILLIS]. */
    suspend fun stop() {
        // Cancelling first stops any further reconcile from starting a new spider while the
        // current one is being stopped.
        scope.cancel()
        current?.let { stopService(it) }; current = null
    }

    /** Stop `svc`, bounded by [STOP_TIMEOUT_MILLIS] so a hung peer can't wedge a
     *  reconcile or quit. `null` = timed out; otherwise the stop finished (successfully
     *  or with a caught failure). */
    private suspend fun stopService(svc: SpiderService) {
        // runCatching turns a failing stop into a non-null result; cancellation is rethrown, so only a timeout yields null.
        val done = withTimeoutOrNull(STOP_TIMEOUT_MILLIS) {
            runCatching { svc.stop() }.onFailure { if (it is CancellationException) throw it }
        }
        if (done == null) {
            Log.warn("spider", "spider stop timed out after ${STOP_TIMEOUT_MILLIS / 1000}s; abandoning its connections")
        } else {
            done.exceptionOrNull()?.let { Log.warn("spider", "spider stop failed: $it") }
        }
    }

    private companion object {
        // Upper bound for a single spider stop.
        const val STOP_TIMEOUT_MILLIS = 15_000L
    }
}
