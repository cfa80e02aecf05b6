package tools.relay.newlay.server

import kotlin.coroutines.cancellation.CancellationException
import tools.relay.newlay.core.log.Log

/** Populate the identity + membership projection from the relay's existing records. */
internal suspend fun buzzReconcileArchive(service: IdentityArchiveService) {
    // Reconcile failures are logged, not rethrown, so the relay keeps running.
    try {
        service.reconcile()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Best-effort; failures are reported and the relay continues.
        Log.warn("server", "identity archive reconcile failed", e)
    }
}
