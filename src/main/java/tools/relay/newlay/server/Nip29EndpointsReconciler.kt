package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope

internal class Nip29EndpointsReconciler(
    private val service: Nip29Service,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Any exception from reconcile is swallowed, so callers never see a failure here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            service.reconcile()
        } catch (e: Exception) {
            // Reconcile failures are ignored.
        }
    }
}
