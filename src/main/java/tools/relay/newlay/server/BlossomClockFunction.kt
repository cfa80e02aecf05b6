package tools.relay.newlay.server

/**
 * Clock provider for Blossom: the system wall clock in milliseconds.
 */
private object BlossomClockFunction : () -> Long {
    /**
     * Read fresh on every call; nothing is cached between calls.
     */
    override fun invoke(): Long = currentWallclockMillis()
}
