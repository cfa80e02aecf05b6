package tools.relay.newlay.client

class SyncReport(
    val direction: SyncDirection,
    /** Events sent to the peer. */
    val sent: Int,
    /** Sends the peer refused. */
    val sentFailed: Int,
    /** Events received from the peer. */
    val received: Int,
    /** Received events that failed to ingest locally. */
    val receivedFailed: Int,
    val rounds: Int,
    val fallbackUsed: Boolean,
    val fallbackPages: Int,
    val durationMillis: Long,
) {
    override fun toString(): String {
        return "SyncReport($direction sent=$sent/$sentFailed received=$received/$receivedFailed " +
            "rounds=$rounds fallback=$fallbackUsed pages=$fallbackPages ${durationMillis}"
    }
}
