package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.CommittedBatch
import tools.relay.newlay.store.CommittedEvent

/**
 * Per-observer dirty tracking + debounce. Marks every configured observer dirty on any
 * committed WoT event (follow/mute/report), and emits an observer for recompute when either the
 * quiet window (no event for [quietPeriodSeconds]) or the max-delay cap (dirty for
 * [maxDelaySeconds]) elapses. Clock-injected ([clock]) so the debounce is deterministic under a
 * fake clock.
 */
public class WotService(
    observers: Collection<PubKey>,
    private val clock: () -> Long,
    private val quietPeriodSeconds: Long = 60,
    private val maxDelaySeconds: Long = 600,
    /** Called (inside [tick]) for each observer whose recompute is due. */
    private val onRecompute: (PubKey) -> Unit,
) {
    init {
        require(quietPeriodSeconds >= 0) { "quietPeriodSeconds must be >= 0" }
        // A maxDelay shorter than the quiet period would make the quiet window unreachable as a
        // trigger.
        require(maxDelaySeconds >= quietPeriodSeconds) { "maxDelaySeconds must be >= quietPeriodSeconds" }
    }

    private class DirtyState(var dirty: Boolean = false, var firstDirtyAt: Long = 0, var lastEventAt: Long = 0)

    /**
     * Insertion order fixes the order in which tick reports and calls onRecompute for due
     * observers.
     */
    private val states: LinkedHashMap<PubKey, DirtyState> =
        LinkedHashMap<PubKey, DirtyState>().apply { observers.forEach { put(it, DirtyState()) } }

    public val observers: Set<PubKey> get() = states.keys
    public fun isDirty(observer: PubKey): Boolean = states[observer]?.dirty == true

    /** Commit-callback hook: if the batch carried any WoT event, mark every observer dirty. */
    public fun onBatch(batch: CommittedBatch) {
        if (batch.events.any { isWotKind(it.event.kind) }) markAllDirty(clock())
    }

    /** Mark all observers dirty for a single WoT event (test/direct entry). */
    public fun onWotEvent(kind: Int) {
        if (isWotKind(kind)) markAllDirty(clock())
    }

    /** Sweep: emit (and clear) every observer whose quiet period or max-delay has elapsed. */
    public fun tick(now: Long = clock()): List<PubKey> {
        var due: ArrayList<PubKey>? = null
        for ((observer, state) in states) {
            if (!state.dirty) continue
            // Example with defaults: a burst of events every 30 s never lets 60 s of quiet pass,
            // so the 600 s cap from firstDirtyAt fires instead.
            val quietElapsed = now - state.lastEventAt >= quietPeriodSeconds
            val maxElapsed = now - state.firstDirtyAt >= maxDelaySeconds
            if (quietElapsed || maxElapsed) {
                // Cleared before onRecompute runs, so an event arriving during the callback marks
                // the observer dirty again.
                state.dirty = false
                (due ?: ArrayList<PubKey>().also { due = it }).add(observer)
            }
        }
        val list: List<PubKey> = due ?: emptyList()
        // Callbacks run only after the sweep completes, so onRecompute never sees the map
        // mid-iteration.
        for (o in list) onRecompute(o)
        return list
    }

    private fun markAllDirty(now: Long) {
        for (s in states.values) {
            // firstDirtyAt is set only on the clean-to-dirty transition, so repeated events do not
            // postpone the max-delay deadline.
            if (!s.dirty) { s.dirty = true; s.firstDirtyAt = now }
            // Every event resets the quiet window, even for observers that were already dirty.
            s.lastEventAt = now
        }
    }

    public companion object {
        /** Follow lists (3), mute lists (10000) and reports (1984). */
        public fun isWotKind(kind: Int): Boolean = kind == 3 || kind == 10000 || kind == 1984
    }
}
