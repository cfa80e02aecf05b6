package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tools.relay.newlay.core.Event
import tools.relay.newlay.store.NotificationBus
import tools.relay.newlay.store.Subscription

/**
 * Subscribes to the [NotificationBus] and passes [GroupDirectory] the id of every
 * committed event that carries an `h` tag.
 */
public class GroupRingListener(
    scope: CoroutineScope,
    notifications: NotificationBus,
    private val directory: GroupDirectory,
) {
    private val sub: Subscription = notifications.subscribe("nip29-ring", capacity = 1024)
    /**
     * This is declared after sub because the loop reads it, and property initializers run in
     * order.
     */
    private val job: Job = scope.launch {
        for (batch in sub.batches) {
            for (committed in batch.events) {
                val event: Event = committed.event
                // Events without an "h" tag belong to no group and are skipped.
                val groupId: String = event.firstTagValue("h") ?: continue
                this@GroupRingListener.directory.notePrevious(groupId, event.id)
            }
        }
    }

    /** Detaches the subscriber and stops collecting. */
    public fun stop(): Unit {
        // Detaches from the bus before stopping the collecting loop.
        this.sub.cancel()
        this.job.cancel()
    }
}
