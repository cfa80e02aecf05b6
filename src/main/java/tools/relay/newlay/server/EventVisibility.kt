package tools.relay.newlay.server

import tools.relay.newlay.core.Event

/**
 * A per-request, per-event read gate.
 *
 * Built by a [ReadGate] for one authenticated caller set; [canSee] is consulted for
 * every candidate event. Events failing this gate are never emitted.
 */
fun interface EventVisibility {

    /** True when [event] should be visible to the request this visibility was built for. */
    fun canSee(event: Event): Boolean

    /**
     * Shared pass-through instance, returned when gating is off.
     */
    companion object {
        /** A pass-through visibility — every event is allowed. */
        val ALL: EventVisibility = EventVisibility { true }
    }
}
