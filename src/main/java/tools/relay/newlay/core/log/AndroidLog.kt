/*
 * Maps each LogLevel to the matching android.util.Log priority method, using the overload that
 * takes a throwable only when one is given.
 */
package tools.relay.newlay.core.log

/** Default sink: route to [android.util.Log]. `tag` = `"newlay.$tag"`. */
internal fun emitLog(level: LogLevel, tag: String, message: String, error: Throwable?) {
    val androidTag = "newlay.$tag"
    when (level) {
        LogLevel.DEBUG -> if (error != null) android.util.Log.d(androidTag, message, error) else android.util.Log.d(androidTag, message)
        LogLevel.INFO -> if (error != null) android.util.Log.i(androidTag, message, error) else android.util.Log.i(androidTag, message)
        LogLevel.WARN -> if (error != null) android.util.Log.w(androidTag, message, error) else android.util.Log.w(androidTag, message)
        LogLevel.ERROR -> if (error != null) android.util.Log.e(androidTag, message, error) else android.util.Log.e(androidTag, message)
        // OFF has no Android priority, so a record reaching this sink at OFF is silently dropped.
        LogLevel.OFF -> Unit
    }
}
