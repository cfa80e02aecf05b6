package tools.relay.newlay.store

import kotlinx.atomicfu.atomic

/**
 * Fans committed batches out to named subscriptions. The writer publishes after each successful
 * commit; the subscription list is swapped atomically so subscribers can join and leave at any time.
 */
public class NotificationBus {
    private val subs = atomic<List<Subscription>>(emptyList())

    public fun subscribe(name: String, capacity: Int = 1024): Subscription {
        require(capacity > 0) { "capacity must be positive" }
        val sub = Subscription(name, capacity, this)
        // Retry until no concurrent subscribe or unsubscribe has swapped the list in between. The
        // list itself is never mutated, so publish iterates a stable snapshot.
        while (true) {
            val cur = subs.value
            if (subs.compareAndSet(cur, cur + sub)) return sub
        }
    }

    public fun lagSnapshot(): Map<String, Long> = subs.value
        // Lag is summed across subscriptions sharing the same name.
        .groupingBy { it.name }
        .fold(0L) { total, sub -> total + sub.lag }

    /** Writer publishes one committed batch to every live subscriber. */
    internal fun publish(batch: CommittedBatch) {
        subs.value.forEach { it.offer(batch) }
    }

    internal fun unsubscribe(sub: Subscription) {
        while (true) {
            val cur = subs.value
            // Removes the first occurrence, and a subscription that isn't present leaves the list
            // unchanged.
            if (subs.compareAndSet(cur, cur - sub)) return
        }
    }

    /** Drops every subscription and closes its channel so readers detect the close. */
    internal fun close() {
        // New publishes see the empty list before the old channels are closed.
        val snapshot = subs.getAndSet(emptyList())
        snapshot.forEach { it.closeChannel() }
    }
}
