package tools.relay.newlay.client

// Suspends until the next inbound message arrives in the session's inbox.
internal suspend fun RelayPeer.NegSessionImpl.receiveInbound(): NegInbound = inbox.receive()
