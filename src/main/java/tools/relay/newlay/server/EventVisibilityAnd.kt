/*
 * Intersects two visibilities, returning the other operand unchanged when one side is the ALL
 * instance itself.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event

/**
 * Intersect two visibilities: visible iff BOTH allow.
 */
infix fun EventVisibility.and(other: EventVisibility): EventVisibility =
    if (this === EventVisibility.ALL) {
        other
    } else if (other === EventVisibility.ALL) {
        this
    } else {
        // Other is consulted only when this allows the event.
        EventVisibility { e: Event -> canSee(e) && other.canSee(e) }
    }
