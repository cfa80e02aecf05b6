package tools.relay.newlay.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background fallback sweeper that periodically removes expired events. This is best-effort
 * cleanup, not a correctness mechanism: the read path already filters expired events, so a
 * missed or late sweep never serves a dead event.
 */
class ExpirationSweeper(private val store: Store, private val intervalMillis: Long) {
  /**
   * SupervisorJob keeps one failed child from cancelling the scope; Dispatchers.Default keeps
   * sweeps off the caller's thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun start() {
    scope.launch {
      while (isActive) {
        // The delay comes before the sweep, so the first sweep runs one full interval after start.
        delay(intervalMillis)
        try {
          store.sweepExpired()
        } catch (e: Exception) {
          // A failed sweep is retried on the next tick.
        }
      }
    }
  }

  fun stop() {
    scope.cancel()
  }
}
