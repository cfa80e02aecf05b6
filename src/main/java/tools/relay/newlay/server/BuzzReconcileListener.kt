package tools.relay.newlay.server

/**
 * Reconcile membership through the listener, if one is configured.
 */
internal suspend fun buzzReconcileListener(listener: AgentMembershipListener?) {
    // Without a configured listener this is a no-op; reconcile failures never propagate.
    if (listener != null) {
        try {
            listener.reconcile()
        } catch (_: Exception) {
            // Best-effort; failures are ignored.
        }
    }
}
