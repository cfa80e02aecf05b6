package tools.relay.newlay.server

/** Populate the identity + membership projection from the relay's existing records. */
internal suspend fun buzzReconcileArchive(service: IdentityArchiveService) {
    // Reconcile failures are swallowed so the relay keeps running.
    try {
        service.reconcile()
    } catch (_: Exception) {
        // Best-effort; failures are ignored.
    }
}
