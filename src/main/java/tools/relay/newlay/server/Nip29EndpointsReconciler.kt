package tools.relay.newlay.server

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import tools.relay.newlay.core.log.Log

internal class Nip29EndpointsReconciler(
    private val service: Nip29Service,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Any exception from reconcile other than cancellation is logged, so callers never see a failure here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            service.reconcile()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.warn("server", "NIP-29 reconcile failed", e)
        }
    }
}
