package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.io.File
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.core.log.LogLevel

/**
 * Platform implementation of logWarn that writes through Log under the "server" tag.
 */
internal fun logWarn(message: String) {
    Log.warn("server", message)
}

/** Processor cores the runtime reports; sizes the shared signature-verify bound. */
internal fun availableCores(): Int = Runtime.getRuntime().availableProcessors()

/** Dispatcher for store queries that block on LMDB, kept off the Default threads the fan-out uses. */
internal val blockingQueryDispatcher: CoroutineDispatcher = Dispatchers.IO

/** The text of the identity key file at [path] (a hex secret key; callers trim it). */
internal fun readIdentityKeyFile(path: String): String = File(path).readText()

/** The [LogLevel] for a configured `[log] level` word; `trace` maps to DEBUG, the finest level here. */
internal fun logLevelOf(level: String): LogLevel = when (level.lowercase()) {
    "trace", "debug" -> LogLevel.DEBUG
    "warn" -> LogLevel.WARN
    "error" -> LogLevel.ERROR
    else -> LogLevel.INFO
}
