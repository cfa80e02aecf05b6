package tools.relay.newlay.store

import tools.relay.newlay.core.Event

/** A newly stored event and its commit sequence number. */
class CommittedEvent(
    val event: Event,
    val commitSeq: Long,
)
