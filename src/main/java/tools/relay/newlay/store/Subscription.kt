package tools.relay.newlay.store

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * A subscription to committed batches, read from a bounded in-memory buffer that is decoupled from
 * the write path: the writer hands each [CommittedBatch] to [offer] (a non-suspending `trySend`)
 * and never blocks on a slow reader. The buffer is built with `BufferOverflow.DROP_OLDEST`, so an
 * overflowing offer drops the *oldest* buffered batch instead of waiting; [lag] counts the events
 * in dropped batches so a consumer can detect a buffer overflow.
 *
 * Always [cancel] when done.
 */
class Subscription internal constructor(
    val name: String,
    capacity: Int,
    private val bus: NotificationBus,
) {
    // events in dropped batches, incremented by the buffer's drop handler
    private val dropped = atomic(0L)
    // offers in flight; the drop handler counts only batches evicted while an offer is running
    private val offering = atomic(0)
    /**
     * The drop handler runs on overflow from trySend, so lag grows only by the events of batches
     * evicted to make room; a capacity of 4 with a fifth offer pending drops the first batch and
     * adds its event count.
     */
    private val channel: Channel<CommittedBatch> =
        Channel(capacity, BufferOverflow.DROP_OLDEST) { lost ->
            if (offering.value > 0) dropped.addAndGet(lost.events.size.toLong())
        }

    /** The buffer channel — a consumer (actor/coroutine) `consumeEach`es it. */
    val batches: ReceiveChannel<CommittedBatch> get() = channel

    /** Total events in batches dropped by buffer overflow since subscribing. */
    val lag: Long get() = dropped.value

    /** Convenience: the buffer as a [Flow]. */
    fun asFlow(): Flow<CommittedBatch> = channel.receiveAsFlow()

    /** Deregister from the bus and cancel this subscription's channel. Call when done consuming. */
    fun cancel() {
        // Deregister before cancelling so the bus stops offering to a channel that is being torn
        // down.
        bus.unsubscribe(this)
        // Cancel discards any still-buffered batches and ends consumers, unlike closeChannel,
        // which lets buffered batches drain.
        channel.cancel()
    }

    // the writer-facing surface — kept off the public API
    internal fun offer(batch: CommittedBatch) {
        offering.incrementAndGet()
        try {
            channel.trySend(batch) // never suspends; a full buffer drops the oldest and bumps `dropped`
        } finally {
            offering.decrementAndGet()
        }
    }

    /**
     * Close rather than cancel: consumers still receive buffered batches, then the channel ends
     * normally.
     */
    internal fun closeChannel() {
        channel.close()
    }
}
