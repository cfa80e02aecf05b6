package tools.relay.newlay.store

import tools.relay.newlay.core.EventId

/** The event id bytes, used as a key. */
internal fun EventId.asKey(): ByteArray = bytes
