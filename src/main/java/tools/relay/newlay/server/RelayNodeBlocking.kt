package tools.relay.newlay.server

import kotlinx.coroutines.runBlocking

/**
 * Blocking view of [RelayNode.resolvedPort].
 * Blocks the calling thread until the underlying lookup completes.
 */
public fun RelayNode.resolvedPortBlocking(): Int = runBlocking { resolvedPort() }
