package tools.relay.newlay.android

/** Pure status strings shared by the activity and the notification. */
object StatusFormat {
    /** The address peers connect to. */
    fun listeningAddress(host: String, port: Int): String = "ws://$host:$port/"

    /** Compact 1024-based byte size ("412 B", "3.2 KiB", "1.0 MiB"). */
    fun formatBytes(bytes: Long): String {
        // Values below 1024 are shown as whole bytes with no decimal.
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        for (unit in listOf("KiB", "MiB", "GiB", "TiB")) {
            value /= 1024.0
            // TiB is the largest unit, so larger sizes stay in TiB, for example 2048 TiB shows as
            // "2048.0 TiB".
            if (value < 1024.0 || unit == "TiB") {
                // Truncated, not rounded: 1535 bytes is 1.499 KiB, which becomes 14 tenths and
                // shows as "1.4 KiB".
                val tenths = (value * 10).toLong()
                return "${tenths / 10}.${tenths % 10} $unit"
            }
        }
        error("unreachable")
    }

    /** Notification body line. */
    fun notificationText(address: String?, eventsStored: Long?): String = when {
        // A null address means the relay is not listening, which covers stopped and error as well
        // as starting.
        address == null -> "starting…"
        eventsStored == null -> "listening on $address"
        else -> "listening on $address — $eventsStored events stored this session"
    }

    /** Shortened form of long hex IDs: first and last 8 characters. */
    fun shortHex(hex: String): String =
        if (hex.length <= 16) hex else "${hex.take(8)}…${hex.takeLast(8)}"
}
