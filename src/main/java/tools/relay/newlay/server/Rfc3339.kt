package tools.relay.newlay.server

/**
 * RFC 3339 / ISO 8601 ↔ Unix-second conversions, no JDK time APIs.
 *
 * Supports `Z` (UTC) and `±HH:MM` numeric offsets on parse, optional fractional
 * seconds (which are truncated). Always emits `Z` on format. Naive (no offset)
 * inputs are rejected.
 */
internal object Rfc3339 {

    fun format(epochSecs: Long): String {
        // floorDiv and mod keep secsOfDay in 0..86399 for negative inputs. For example, -1 gives
        // day -1 and 86399, which is 1969-12-31T23:59:59.
        val days = epochSecs.floorDiv(86_400L)
        val secsOfDay = epochSecs.mod(86_400L)
        // civil-from-days; integer-only.
        val z = days + 719_468L
        val era = z.floorDiv(146_097L)
        val doe = z.mod(146_097L)
        val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val day = doy - (153 * mp + 2) / 5 + 1
        val month = if (mp < 10) mp + 3 else mp - 9
        // mp 10 and 11 are January and February, which belong to the following calendar year.
        val year = yoe + era * 400 + (if (month <= 2) 1 else 0)
        val hour = secsOfDay / 3600
        val minute = (secsOfDay % 3600) / 60
        val second = secsOfDay % 60
        return "${pad4(year)}-${pad2(month)}-${pad2(day)}T${pad2(hour)}:${pad2(minute)}:${pad2(second)}Z"
    }

    /** Parse a subset of RFC 3339. Returns null on malformed input. */
    fun parseToEpochSecs(raw: String): Long? {
        val m = PATTERN.matchEntire(raw.trim()) ?: return null
        val (yStr, mStr, dStr, hStr, minStr, sStr, offStr) = m.destructured
        val year = yStr.toLong()
        val month = mStr.toLong()
        val day = dStr.toLong()
        val hour = hStr.toLong()
        val minute = minStr.toLong()
        val second = sStr.toLong()
        // Day is checked only against 1..31, not against the month's length. A second of 60 is
        // accepted and lands on the next minute's first second.
        if (month !in 1..12 || day !in 1..31 || hour > 23 || minute > 59 || second > 60) return null
        // days-from-civil; integer-only.
        val y = if (month <= 2) year - 1 else year
        val era = y.floorDiv(400L)
        val yoe = y - era * 400L
        val mp = if (month > 2) month - 3 else month + 9
        val doy = (153 * mp + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        val days = era * 146_097L + doe - 719_468L
        // Fractional seconds are matched but not captured, so they are truncated.
        var secs = days * 86_400L + hour * 3600L + minute * 60L + second
        if (offStr == "Z" || offStr == "z") {
            // UTC; no offset adjustment.
        } else {
            // ±HH:MM
            val sign = if (offStr.startsWith("-")) -1L else 1L
            val oH = offStr.substring(1, 3).toLong()
            val oM = offStr.substring(4, 6).toLong()
            // The local time is moved back to UTC. For example, 12:00+02:00 gives 10:00Z, and
            // 12:00-02:00 gives 14:00Z.
            secs -= sign * (oH * 3600L + oM * 60L)
        }
        return secs
    }

    private fun pad2(v: Long): String = if (v < 10) "0$v" else v.toString()
    private fun pad4(v: Long): String = v.toString().padStart(4, '0')

    // YYYY-MM-DDTHH:MM:SS[.fff](Z|±HH:MM)
    private val PATTERN = Regex(
        "^(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?([Zz]|[+-]\\d{2}:\\d{2})\$"
    )
}
