package tools.relay.newlay.server

/** Reconciles the agent membership listener, if there is one. */
internal class AgentMembershipReconciler(
    private val listener: AgentMembershipListener?,
) : suspend () -> Unit {
    /**
     * With no listener this does nothing, and reconcile exceptions never reach the caller.
     */
    override suspend fun invoke() {
        if (listener != null) {
            try {
                listener.reconcile()
            } catch (e: Exception) {
                // Reconcile failures are ignored.
            }
        }
    }
}
