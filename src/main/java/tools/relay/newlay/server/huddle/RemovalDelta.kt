package tools.relay.newlay.server.huddle

/** Atomic-removal payload: the member removed by this call plus the remaining roster revision. */
class RemovalDelta(val left: HuddlePeer, val revision: Long)
