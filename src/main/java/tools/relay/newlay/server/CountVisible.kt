package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.CountResult
import tools.relay.newlay.store.CountingQuery

/** Visibility filter for COUNT. ALL = store fast path (tries HLL). Otherwise filters via query. */
private suspend fun ConnectionLoop.countVisible(
    visibility: EventVisibility,
    effective: List<Filter>,
): CountResult =
    if (visibility === EventVisibility.ALL) {
        val q = query
        // A store that is not a CountingQuery gets a plain count with no HLL estimate, so the
        // result is always exact.
        if (q is CountingQuery) q.countWithHll(effective) else CountResult(query.count(effective), false, null)
    } else {
        // Every matching event is loaded and checked one by one, so this cost grows with the match
        // count rather than staying a store-side count.
        CountResult(query.query(effective).count { event: Event -> visibility.canSee(event) }.toLong(), false, null)
    }
