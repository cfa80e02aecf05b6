package tools.relay.newlay.server

/**
 * Format an epoch-second UTC instant as an RFC 3339 string.
 * Output shape: `yyyy-MM-ddTHH:mm:ss+00:00`.
 *
 * Hand-rolled civil-from-days math; no `java.time`, no `%04d`-style format calls.
 */
internal fun formatRfc3339Utc(epochSecs: Long): String {
    fun pad2(l: Long): String = if (l < 10) "0$l" else l.toString()
    fun pad4(l: Long): String = l.toString().padStart(4, '0')

    val days = epochSecs.floorDiv(86_400L)
    val secsOfDay = epochSecs.mod(86_400L)
    // Civil date from days-since-epoch (`civil_from_days` algorithm).
    val z = days + 719_468L
    // Integer / truncates toward zero, so negative z is shifted first to get floor division. For
    // example, z = -1 gives era -1.
    val era = (if (z >= 0) z else z - 146_096L) / 146_097L
    val doe = z - era * 146_097L
    val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
    val yearBase = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    val month = if (mp < 10) mp + 3 else mp - 9
    val year = if (month <= 2) yearBase + 1 else yearBase
    val hour = secsOfDay / 3600
    val minute = (secsOfDay % 3600) / 60
    val second = secsOfDay % 60
    // Emits +00:00 rather than the Z that Rfc3339.format writes.
    return "${pad4(year)}-${pad2(month)}-${pad2(day)}" +
        "T${pad2(hour)}:${pad2(minute)}:${pad2(second)}+00:00"
}
