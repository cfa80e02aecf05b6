package tools.relay.newlay.server

/**
 * Agent reconcile handler: runs the listener's reconcile when a listener exists (best-effort).
 */
internal suspend fun reconcileHandler(listener: AgentMembershipListener?) {
    // A missing listener is a silent no-op, like a failed reconcile.
    if (listener == null) return
    try {
        listener.reconcile()
    } catch (e: Exception) {
        // Best-effort; failure is ignored.
    }
}
