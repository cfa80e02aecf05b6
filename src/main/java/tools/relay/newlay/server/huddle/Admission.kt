package tools.relay.newlay.server.huddle

/**
 * Result of trying to seat a peer in a huddle; each outcome is its own subtype.
 */
sealed class Admission {
    /** Admitted peer + the roster revision assigned. */
    class Ok(val peer: HuddlePeer, val revision: Long) : Admission()

    /** No free slot is left. */
    object Full : Admission()
    /**
     * The huddle is over, so no further seat can be admitted.
     */
    object Ended : Admission()

    /** The pinned Huddle protocol version differs from the requested one. */
    class VersionMismatch(val pinned: Int, val requested: Int) : Admission()
}
