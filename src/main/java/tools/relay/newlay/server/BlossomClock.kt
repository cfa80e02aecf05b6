package tools.relay.newlay.server

/**
 * The Blossom module's clock: the wall-clock source in milliseconds.
 */
internal val blossomClock: () -> Long = ::currentWallclockMillis
