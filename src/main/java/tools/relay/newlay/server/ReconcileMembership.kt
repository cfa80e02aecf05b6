package tools.relay.newlay.server

/**
 * Materialize current membership through [AgentMembershipListener.reconcile].
 */
internal suspend fun reconcileMembership(listener: AgentMembershipListener) {
    // Any exception from reconcile is swallowed so startup continues.
    try {
        listener.reconcile()
    } catch (_: Exception) {
        // Best-effort; failures are ignored.
    }
}
