/*
 * Supplies the current wall-clock time in milliseconds as a parameterless function.
 */
package tools.relay.newlay.server

private object InviteClock : () -> Long {
    override fun invoke(): Long = currentWallclockMillis()
}
