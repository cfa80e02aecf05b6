package tools.relay.newlay.server.huddle

/**
 * Point-in-time copy of a room roster plus its revision, so connections can order the
 * snapshot against the deltas they consume.
 */
class RoomSnapshot(val peers: Array<HuddlePeer>, val revision: Long) {
    /** The empty-room snapshot. */
    companion object {
        /**
         * Revision 0 with no peers, so any real delta revision orders after it.
         */
        val EMPTY = RoomSnapshot(emptyArray(), 0)
    }
}
