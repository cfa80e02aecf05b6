package tools.relay.newlay.server

/**
 * Serve **both** [this] and [other]: an event passes only if both allow it. Short-circuits
 * to the other when either side is [ReadGate.OPEN].
 */
infix fun ReadGate.and(other: ReadGate): ReadGate {
    // When one side is OPEN, the other gate is returned as is, with no combined wrapper.
    if (this === ReadGate.OPEN) return other
    if (other === ReadGate.OPEN) return this
    return ReadGate { authed -> this.visibility(authed) and other.visibility(authed) }
}
