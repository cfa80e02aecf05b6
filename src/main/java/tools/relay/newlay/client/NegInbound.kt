package tools.relay.newlay.client

/**
 * Inbound event from a [NegSession]. A sealed hierarchy lets the transport signal *session
 * termination with a reason* in-band (as [Unsupported]) rather than by throwing —
 * so the negentropy driver can distinguish "peer doesn't support NIP-77" from a real network
 * drop.
 */
sealed class NegInbound {
    /** A `NEG-MSG` hex payload from the peer. */
    internal class Msg(val hex: String) : NegInbound()

    /** The peer terminated the session (e.g. `NEG-ERR blocked: …`, or the NEG-OPEN was rejected). */
    internal class Unsupported(
        val reason: String,
    ) : NegInbound()
}
