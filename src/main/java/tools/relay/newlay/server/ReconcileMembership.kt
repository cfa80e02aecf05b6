package tools.relay.newlay.server

import kotlin.coroutines.cancellation.CancellationException
import tools.relay.newlay.core.log.Log

/**
 * Materialize current membership through [AgentMembershipListener.reconcile].
 */
internal suspend fun reconcileMembership(listener: AgentMembershipListener) {
    // Any exception from reconcile other than cancellation is logged so startup continues.
    try {
        listener.reconcile()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.warn("server", "agent-membership reconcile failed", e)
    }
}
