package tools.relay.newlay.core.log

import kotlin.jvm.Volatile

/** Log sink. Replace for tests as `logSink = { _, _, _, _ -> }` or any `(level, tag, message, error) -> Unit`. */
@Volatile
public var logSink: (level: LogLevel, tag: String, message: String, error: Throwable?) -> Unit =
    ::emitLog

/** Default sink ([emitLog]), for restoring [logSink]. */
public val defaultLogSink: (level: LogLevel, tag: String, message: String, error: Throwable?) -> Unit =
    ::emitLog

/** The library's logger: messages below [level] are dropped before they are built. */
object Log {
    @Volatile
    var level: LogLevel = LogLevel.INFO

    fun debug(tag: String, message: () -> String) {
        if (enabled(LogLevel.DEBUG)) logSink(LogLevel.DEBUG, tag, message(), null)
    }

    fun info(tag: String, message: () -> String) {
        if (enabled(LogLevel.INFO)) logSink(LogLevel.INFO, tag, message(), null)
    }

    fun warn(tag: String, message: String, error: Throwable? = null) {
        if (enabled(LogLevel.WARN)) logSink(LogLevel.WARN, tag, message, error)
    }

    private fun enabled(l: LogLevel): Boolean = level != LogLevel.OFF && l.ordinal >= level.ordinal
}
