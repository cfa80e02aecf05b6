package tools.relay.newlay.server

import tools.relay.newlay.core.Event

/**
 * A pure predicate over an event: accepts exactly the coordinator's kinds.
 */
class OpenContextVm {

    /**
     * Only the event kind is checked; content, tags and signature are not examined.
     */
    fun matches(event: Event): Boolean = event.kind in CoordinatorRpc.KINDS
}
