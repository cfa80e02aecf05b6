package tools.relay.newlay.server

import kotlin.coroutines.cancellation.CancellationException
import tools.relay.newlay.core.log.Log

/** Reconciles the agent membership listener, if there is one. */
internal class AgentMembershipReconciler(
    private val listener: AgentMembershipListener?,
) : suspend () -> Unit {
    /**
     * With no listener this does nothing, and reconcile failures never reach the caller.
     */
    override suspend fun invoke() {
        if (listener != null) {
            try {
                listener.reconcile()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Reconcile failures are logged and not propagated.
                Log.warn("server", "agent-membership reconcile failed", e)
            }
        }
    }
}
