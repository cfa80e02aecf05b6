/*
 * Provides wall-clock milliseconds as a function object, read fresh on each call.
 */
package tools.relay.newlay.server

private object MediaBlobClock : () -> Long {
    override fun invoke(): Long = currentWallclockMillis()
}
