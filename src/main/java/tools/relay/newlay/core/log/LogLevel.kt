package tools.relay.newlay.core.log

/**
 * Log level for [logSink]. `OFF` emits nothing.
 *
 * **Test stub**: `logSink` default = `emitLog`. No-op stub =
 * `logSink = { _, _, _, _ -> }`.
 */
public enum class LogLevel { DEBUG, INFO, WARN, ERROR, OFF }
