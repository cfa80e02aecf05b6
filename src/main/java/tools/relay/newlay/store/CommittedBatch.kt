package tools.relay.newlay.store

/** The events of one commit. */
class CommittedBatch(val events: List<CommittedEvent>)
