package tools.relay.newlay.server

import tools.relay.newlay.core.Event

/**
 * Outcome of Blossom request authorization. A 3-state result: [Forbidden] (a valid event
 * that is denied) is deliberately distinct from [Unauthorized] (authentication failed).
 */
sealed class BlossomAuth {
    /** A permitted authorization; [event] is the authorization event. */
    class Ok(val event: Event) : BlossomAuth()

    /** Authentication failed. */
    class Unauthorized(val reason: String) : BlossomAuth()

    /** Valid auth, but this operation is denied. */
    class Forbidden(val reason: String) : BlossomAuth()
}
