package tools.relay.newlay.apphost

import kotlinx.coroutines.runBlocking

// Blocking bridges for synchronous callers that can't call suspending code. Each
// waits, via `runBlocking`, for the graceful `stop()` to finish before returning.
fun SpiderController.stopBlocking(): Unit = runBlocking { stop() }
/**
 * Blocks the calling thread until stop completes, so it should not be called from a coroutine.
 */
internal fun CordnHost.stopBlocking(): Unit = runBlocking { stop() }
