package tools.relay.newlay.server

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.store.Store

/**
 * Boot-time sweep: removes any stored events whose ids were banned via NIP-86 `banevent`.
 * A failure is only logged as a warning.
 */
internal suspend fun purgeBannedAtBoot(store: Store, bannedAtBoot: Set<EventId>) {
    // Catching Exception here means a failed sweep never aborts boot; an empty banned set still
    // reaches the store.
    try {
        val purged = store.removeEventsForModeration(bannedAtBoot)
        if (purged > 0) Log.info("server") { "purged $purged stored event(s) banned via NIP-86 banevent" }
    } catch (e: Exception) {
        logWarn("banned-event boot sweep failed: ${e.message}")
    }
}
