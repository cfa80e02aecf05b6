package tools.relay.newlay.server

/**
 * Runs the agent membership listener's reconcile (best-effort — a failure is ignored).
 */
internal suspend fun reconcileListener(listener: AgentMembershipListener) {
    try {
        // Any Exception is dropped without logging; callers never see failure.
        listener.reconcile()
    } catch (e: Exception) {
        // Best-effort; failure is ignored.
    }
}
