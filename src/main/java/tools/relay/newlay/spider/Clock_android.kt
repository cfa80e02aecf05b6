package tools.relay.newlay.spider

/** Unix-epoch seconds. */
internal actual fun epochSeconds(): Long = System.currentTimeMillis() / 1000L
