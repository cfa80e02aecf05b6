package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/**
 * Whether an event is the coordinator's own output for the given session keys.
 */
internal fun engineOwnOutput(coordinator: CoordinatorRpc): (Event, Set<PubKey>) -> Boolean {
    // Each invocation asks the coordinator; nothing is cached.
    return { event, session -> coordinator.isOwnOutput(event, session) }
}
