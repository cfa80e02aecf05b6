/*
 * Provides a named single-thread writer dispatcher, a blocking timed wait on a coroutine result,
 * and the wall clock in whole seconds.
 */
package tools.relay.newlay.store

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

public fun newWriterExecutor(name: String): WriterExecutor {
    // The daemon thread runs write tasks one at a time, in submission order, and does not keep the
    // JVM alive.
    val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, name).apply { isDaemon = true }
    }
    val dispatcher = executor.asCoroutineDispatcher()
    return object : WriterExecutor {
        override val dispatcher: CoroutineDispatcher = dispatcher
        override fun close() {
            dispatcher.close()
        }
    }
}

/**
 * When timeoutMillis elapses, withTimeout throws TimeoutCancellationException to the blocked
 * caller.
 */
public fun <T> awaitBlocking(deferred: Deferred<T>, timeoutMillis: Long): T =
    runBlocking { withTimeout(timeoutMillis) { deferred.await() } }

public fun systemEpochSeconds(): Long = System.currentTimeMillis() / 1000L
