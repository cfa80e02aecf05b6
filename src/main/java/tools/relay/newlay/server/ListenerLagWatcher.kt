package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tools.relay.newlay.core.log.Log

/**
 * Watches commit-stream listener health and reports when a listener has fallen
 * behind and started dropping events.
 *
 * This watcher polls the per-listener drop counts and reports any listener whose
 * drop count has grown since the last check. A listener whose count stops growing
 * stops being reported, while a listener still dropping keeps surfacing. Each
 * offending listener is named in the report.
 */
internal class ListenerLagWatcher(
    private val snapshot: () -> Map<String, Long>,
    private val intervalMillis: Long = 5_000L,
) {
    private val lastSeen = HashMap<String, Long>()

    /**
     * Compares current drop counts to the last observation. Returns (and logs) a
     * report line for each listener whose drop count grew; an empty list means no
     * listener is currently falling behind. A listener not seen before is compared
     * against zero. The baseline then advances to the current counts.
     */
    fun check(): List<String> {
        // A snapshot taken once per check, so every listener in this pass is compared against the
        // same set of counts.
        val current = snapshot()
        val reported = ArrayList<String>()
        for ((listener, dropped) in current) {
            // A listener seen for the first time, or seen again after it vanished from a snapshot,
            // is measured from zero, so its whole count is reported once.
            val previous = lastSeen[listener] ?: 0L
            val delta = dropped - previous
            // Example: baseline 40 and count 55 give a delta of 15, reported as 15 dropped and 55
            // in total. A count that shrank gives a negative delta and is not reported, but it
            // still becomes the new baseline.
            if (delta > 0) {
                val line = "commit listener '$listener' fell behind: dropped $delta event(s) since " +
                    "the last check, $dropped in total"
                Log.warn("store", line)
                reported.add(line)
            }
        }
        // Drop baselines for listeners that are no longer reported so the map cannot grow
        // without bound across register/deregister churn.
        lastSeen.keys.retainAll(current.keys)
        lastSeen.putAll(current)
        return reported
    }

    /** Launches the periodic watcher on [scope]. Cancel the launched job to stop it. */
    fun start(scope: CoroutineScope): Job = scope.launch {
        while (isActive) {
            // The delay comes first, so the first check runs one interval after start, not at
            // launch.
            delay(intervalMillis)
            check()
        }
    }
}
