package tools.relay.newlay.server

import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.store.Store

/**
 * NIP-86: at boot, purge any stored event whose id was banned via `banevent`, directly through
 * [Store.removeEventsForModeration]. Best-effort: a failure is logged and otherwise ignored.
 */
private suspend fun bannedBootSweep(
    store: Store,
    bannedAtBoot: Set<EventId>,
) {
    try {
        val purged = store.removeEventsForModeration(bannedAtBoot)
        // Logs only when events were removed, so an empty ban set stays silent.
        if (purged > 0) Log.info("server") { "purged $purged stored event(s) banned via NIP-86 banevent" }
    } catch (e: Exception) {
        // Only Exception is caught; Errors still propagate out of boot.
        logWarn("banned-event boot sweep failed: ${e.message}")
    }
}
