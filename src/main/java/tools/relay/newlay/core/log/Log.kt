package tools.relay.newlay.core.log

import kotlin.jvm.Volatile

/** Log sink. Replace for tests as `logSink = { _, _, _, _ -> }` or any `(level, tag, message, error) -> Unit`. */
@Volatile
public var logSink: (level: LogLevel, tag: String, message: String, error: Throwable?) -> Unit =
    ::emitLog

/** Default sink ([emitLog]), for restoring [logSink]. */
public val defaultLogSink: (level: LogLevel, tag: String, message: String, error: Throwable?) -> Unit =
    ::emitLog
