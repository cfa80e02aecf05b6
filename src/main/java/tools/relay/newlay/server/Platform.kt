package tools.relay.newlay.server

import tools.relay.newlay.core.log.Log

/**
 * Platform implementation of logWarn that writes through Log under the "server" tag.
 */
internal actual fun logWarn(message: String) {
    Log.warn("server", message)
}
