package tools.relay.newlay.client

import kotlinx.coroutines.CompletableDeferred

import tools.relay.newlay.core.wire.RelayMessage

/**
 * Awaits the relay's [RelayMessage.Count] for a [RelayPeer.count] roundtrip.
 */
internal suspend fun countResponse(deferred: CompletableDeferred<RelayMessage.Count>): RelayMessage.Count =
    deferred.await()
