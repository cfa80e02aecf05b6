package tools.relay.newlay.server

import kotlinx.coroutines.flow.first

/**
 * Suspends until no publish acks are outstanding.
 */
suspend fun ConnectionLoop.awaitAcks() {
    // Returns on the first zero emitted; throws NoSuchElementException if the flow ends before any
    // zero.
    pendingAcks.first { it == 0 }
}
