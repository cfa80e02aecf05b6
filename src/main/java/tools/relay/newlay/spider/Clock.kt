package tools.relay.newlay.spider

/** Unix-epoch seconds. */
internal fun epochSeconds(): Long = System.currentTimeMillis() / 1000L
