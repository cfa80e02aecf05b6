package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Regenerates the NIP-43 member list in the background after an ACL mutation,
 * serialized by [regenLock].
 */
internal class Nip43RegenScheduler(
    private val nodeScope: CoroutineScope,
    private val regenLock: Mutex,
    private val service: Nip43Service,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // This returns as soon as the job is launched, so callers never wait for regeneration or
        // see its errors.
        nodeScope.launch {
            try {
                // The lock keeps regenerations from overlapping when several ACL mutations arrive
                // close together.
                regenLock.withLock { service.regenerateMemberList() }
            } catch (e: Exception) {
                logWarn("13534 regeneration after ACL mutation failed: ${e.message}")
            }
        }
    }
}
