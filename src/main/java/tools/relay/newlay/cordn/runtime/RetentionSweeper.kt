package tools.relay.newlay.cordn.runtime

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import tools.relay.newlay.cordn.service.CoordinatorService
import tools.relay.newlay.cordn.storage.CordnStorage

/**
 * Periodic retention sweep for the coordinator: deletes welcomes and join
 * requests older than the `retentionMs` cutoff.
 *
 * Sweeps run under the coordinator's dispatch lock
 * ([CoordinatorService.withDispatchLock]). The cutoff is computed from the
 * injected [nowMillis].
 */
class RetentionSweeper(
    private val service: CoordinatorService,
    private val storage: CordnStorage,
    retentionDays: Int,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long,
    private val log: (String) -> Unit = {},
    private val initialDelayMs: Long = INITIAL_DELAY_MS,
    private val intervalMs: Long = INTERVAL_MS,
) {
    /**
     * Millisecond retention derived once from [retentionDays]. Requires
     * [retentionDays] >= 1 and [intervalMs] > 0.
     */
    private val retentionMs: Long = run {
        // A retention below one day is rejected at construction, so the sweeper never runs with a
        // zero or negative window.
        require(retentionDays >= 1) { "retentionDays must be >= 1 (was $retentionDays)" }
        // A zero interval would make the loop sweep back to back without pausing.
        require(intervalMs > 0) { "intervalMs must be > 0 (was $intervalMs)" }
        // Long arithmetic avoids Int overflow: 30 days is 2,592,000,000 ms, above Int's maximum.
        retentionDays * DAY_MS
    }

    private var job: Job? = null

    /** Launch the periodic loop (no-op if already started). */
    fun start() {
        // A second start() keeps the single loop; after stop() clears job, start() can launch
        // again.
        if (job != null) return
        job = scope.launch {
            delay(initialDelayMs)
            while (isActive) {
                sweepGuarded()
                // The delay follows each pass, so a slow pass pushes every later pass back.
                delay(intervalMs)
            }
        }
    }

    /** Cancel and await the loop. */
    suspend fun stop() {
        job?.cancelAndJoin()
        job = null
    }

    /**
     * One retention pass now, under the dispatch lock: deletes expired
     * welcomes then expired join requests. A storage error propagates to the
     * caller.
     *
     * @return (deletedWelcomes, deletedJoinRequests).
     */
    suspend fun sweepOnce(): Pair<Int, Int> = service.withDispatchLock {
        // Now is read after the lock is held. With now at day 10 and 7 days of retention, the
        // cutoff is day 3.
        val cutoff = nowMillis() - retentionMs
        val welcomes = storage.deleteExpiredWelcomes(cutoff)
        val enrollments = storage.deleteExpiredJoinRequests(cutoff)
        welcomes to enrollments
    }

    private suspend fun sweepGuarded() {
        try {
            val (welcomes, enrollments) = sweepOnce()
            // Only log when something was deleted.
            if (welcomes > 0 || enrollments > 0) {
                log("cordn retention: swept $welcomes welcome(s) and $enrollments join request(s)")
            }
        } catch (e: CancellationException) {
            // Rethrown so stop() can end the loop; the catch below would otherwise swallow
            // cancellation.
            throw e
        } catch (e: Exception) {
            // A failed pass is logged; the loop goes on and retries next interval.
            log("cordn retention sweep failed: ${e.message}")
        }
    }

    companion object {
        /** Delay before the first pass. */
        const val INITIAL_DELAY_MS = 10_000L

        /** Sweep cadence: six hours. */
        const val INTERVAL_MS = 6L * 60 * 60 * 1000

        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
