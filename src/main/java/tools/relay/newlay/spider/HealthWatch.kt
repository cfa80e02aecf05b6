package tools.relay.newlay.spider

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import tools.relay.newlay.client.PeerHealthSink
import tools.relay.newlay.core.log.Log

/**
 * A [PeerHealthSink] decorator that *demotes* a relay after [threshold] consecutive connect failures, or at
 * once when it refuses NIP-42 auth. A successful connect resets the streak; a streak fires [onDemote] at most
 * once. Every report is still passed on to [delegate].
 */
internal class HealthWatch(
    private val delegate: PeerHealthSink,
    private val threshold: Int,
    private val onDemote: (url: String) -> Unit,
) : PeerHealthSink {

    init { require(threshold >= 1) { "threshold must be >= 1" } }

    // Copy-on-write map of per-URL streaks, updated by compare-and-set.
    private val streaks = AtomicReference<Map<String, Streak>>(emptyMap())

    private fun streak(url: String): Streak {
        while (true) {
            val state = streaks.get()
            state[url]?.let { return it }
            val fresh = Streak()
            // The compare-and-set checks against the exact map read above, so any concurrent
            // insert or removal makes it fail and retry.
            if (streaks.compareAndSet(state, state + (url to fresh))) return fresh
            // Lost the first-insert race to another thread — loop and read the winner's streak.
        }
    }

    private fun clearStreak(url: String) {
        while (true) {
            val state = streaks.get()
            if (!state.containsKey(url)) return
            // This retries if another thread changed the map since the read. It returns without
            // writing when the URL has no streak.
            if (streaks.compareAndSet(state, state - url)) return
        }
    }

    /** How many URLs carry a live failure streak. */
    internal fun activeStreakCount(): Int = streaks.get().size

    override fun connectSucceeded(url: String, atMillis: Long) {
        // A live dial clears the streak — a reachable (or just-restarted) relay starts fresh.
        clearStreak(url)
        Log.debug("spider") { "relay $url: connected" }
        delegate.connectSucceeded(url, atMillis)
    }

    /**
     * Forget [url]'s failure streak, so it must earn [threshold] fresh failures before it is demoted again.
     */
    fun rearm(url: String) = clearStreak(url)

    override fun connectFailed(url: String, atMillis: Long, error: String?) {
        val s = streak(url)
        val n = s.failures.addAndGet(1)
        Log.debug("spider") { "relay $url: connect failed (attempt $n)${if (error == null) "" else " — $error"}" }
        // The fired flag lets a streak demote only once, while failures keep counting past
        // threshold. Another demotion needs the streak cleared first, by a successful connect or
        // rearm. With threshold 1 the first failure demotes.
        if (n >= threshold && s.fired.compareAndSet(0, 1)) onDemote(url)
        // The delegate hears of the failure only after any onDemote call has returned.
        delegate.connectFailed(url, atMillis, error)
    }

    override fun disconnected(url: String, atMillis: Long, error: String?) {
        // A drop from an established connection is not a connect attempt: it neither extends nor (on its own)
        // trips the streak — only repeated failures to reach the relay do.
        Log.debug("spider") { "relay $url: disconnected${if (error == null) "" else " — $error"}" }
        delegate.disconnected(url, atMillis, error)
    }

    override fun authRejected(url: String, atMillis: Long, reason: String?) {
        // A definitive NIP-42 rejection — no retry will change it, so demote now rather than after repeated failures.
        Log.info("spider") { "relay $url: NIP-42 auth refused${if (reason == null) "" else " — $reason"} → demoting" }
        // This is not gated by the fired flag: every rejection calls onDemote, and the failure
        // streak is left unchanged.
        onDemote(url)
        delegate.authRejected(url, atMillis, reason)
    }

    /**
     * RTT samples and event counts pass straight through and never touch streaks.
     */
    override fun rttSampled(url: String, rttMillis: Long) = delegate.rttSampled(url, rttMillis)
    override fun eventsReceived(url: String, count: Int) = delegate.eventsReceived(url, count)

    private class Streak {
        val failures = AtomicInteger(0)
        val fired = AtomicInteger(0)
    }
}
