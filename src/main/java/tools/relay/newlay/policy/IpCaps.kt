package tools.relay.newlay.policy

/**
 * Per-IP caps read by [IpGate]. [IpGate.tryConnect] reads one [IpCaps] snapshot for its whole call,
 * so the attempt-rate and concurrency limits of a single decision always come from the same values.
 *
 * [connectAttemptsPerMin] is charged on every connect attempt that is not blocked, before the
 * concurrency check.
 */
data class IpCaps(
    val maxConnectionsPerIp: Int,
    val connectAttemptsPerMin: Int,
    val eventsPerMinPerIp: Int,
)
