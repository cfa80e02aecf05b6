package tools.relay.newlay.server

/**
 * Fixed-window counter: the count resets to zero once [windowMillis] has
 * elapsed since the current window started.
 */
class PairingRateWindow(
    private val nowMillis: () -> Long,
    private val windowMillis: Long,
) {
    private var windowStart = nowMillis()
    private var count = 0

    /** Count one event; returns its 1-based position in the current window. */
    fun tick(): Int {
        val now = nowMillis()
        // A new window starts at the first tick after expiry, not on fixed boundaries. If the
        // clock moves backwards, the old window and count stay.
        if (now - windowStart >= windowMillis) {
            count = 0
            windowStart = now
        }
        return ++count
    }
}
