package tools.relay.newlay.server

/** Maps the close signal to "not closed by this branch". */
internal val runClosed: suspend (Unit) -> Boolean = { false }
