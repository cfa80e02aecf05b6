package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Allocator for the negative virtual connection ids assigned to bridge-local dispatch. Ids count
 * down from -1 under a mutex, so concurrent callers always get distinct ids.
 */
internal class BridgeConnIds {
    private val mutex = Mutex()
    /**
     * Counting down from -1 keeps bridge ids negative, apart from nonnegative connection ids.
     */
    private var next = -1L

    suspend fun next(): Long = mutex.withLock { next.also { next -= 1 } }
}
