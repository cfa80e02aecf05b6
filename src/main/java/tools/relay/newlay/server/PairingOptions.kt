package tools.relay.newlay.server

/**
 * Relay-local tuning: the advertised URL, the abuse limits and an optional
 * wallclock provider.
 */
class PairingOptions(
    val advertisedUrl: String,
    val limits: PairingLimits = PairingLimits(),
    val wallclockMillis: (() -> Long)? = null,
)
