package tools.relay.newlay.client

import kotlinx.coroutines.CompletableDeferred

/**
 * Awaits the relay's [OkResult] for a [RelayPeer.publish] roundtrip.
 */
internal suspend fun awaitOk(deferred: CompletableDeferred<OkResult>): OkResult = deferred.await()
