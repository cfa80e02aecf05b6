package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/** The coordinator's `matches` predicate as a function value. */
internal fun engineMatches(coordinator: CoordinatorRpc): (Event, Set<PubKey>) -> Boolean {
    // The returned lambda defers to the coordinator on every call.
    return { event, match -> coordinator.matches(event, match) }
}
