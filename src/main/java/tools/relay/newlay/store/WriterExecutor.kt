package tools.relay.newlay.store

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The execution model of the store writer: supplies the dispatcher that writer work runs on,
 * and is closed when no longer needed.
 */
interface WriterExecutor : AutoCloseable {
    /** The CoroutineDispatcher backing this writer. */
    val dispatcher: CoroutineDispatcher
}
