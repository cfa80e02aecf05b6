package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tools.relay.newlay.policy.acl.PolicyActor
import tools.relay.newlay.policy.acl.RuleIndex
import tools.relay.newlay.store.NotificationBus
import tools.relay.newlay.store.Subscription

/**
 * Watches the storage commit stream, looks each committed event up in [index],
 * and calls [PolicyActor.recomputeRule] for every match.
 *
 * Runs in a coroutine on the supplied scope; [stop] cancels it.
 */
class RuleRecomputeListener(
    scope: CoroutineScope,
    notifications: NotificationBus,
    private val index: RuleIndex,
    private val actor: PolicyActor,
) {
    /**
     * The subscription is created at construction, before the coroutine below starts.
     */
    private val sub = notifications.subscribe("acl-rules", 1024)

    private val job: Job = scope.launch {
        for (batch in sub.batches) {
            // Cheap-out: skip the per-event walk entirely when the index has no rules at all.
            if (index.isEmpty()) continue
            for (ce in batch.events) {
                val ev = ce.event
                val ids = index.probe(ev.kind, ev.pubkey, ev.dTag)
                for (id in ids) {
                    // Only IllegalStateException ends the loop. return@launch stops the coroutine
                    // but leaves sub subscribed until stop() is called.
                    try {
                        actor.recomputeRule(id, ev.createdAt)
                    } catch (e: IllegalStateException) {
                        // Stop listening once the actor rejects a recompute.
                        return@launch
                    }
                }
            }
        }
    }

    fun stop() {
        // Both must be cancelled, because the coroutine can end on its own without cancelling sub.
        sub.cancel()
        job.cancel()
    }
}
