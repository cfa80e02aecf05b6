package tools.relay.newlay.server

/**
 * Runs the identity archive service's reconcile. Best-effort: a failure is swallowed.
 */
private suspend fun archiveReconcileHandler(archiveService: IdentityArchiveService) {
    try {
        // Any Exception is dropped without logging; the caller never sees failure.
        archiveService.reconcile()
    } catch (e: Exception) {
        // Best-effort; failure is ignored.
    }
}
