package tools.relay.newlay.workflow

/** (a / b) rounded toward negative infinity. Kotlin's `/` truncates toward
 *  zero instead, so when the operands' signs differ and there is a
 *  remainder, one is subtracted. */
internal fun floorDiv(a: Long, b: Long): Long {
    // Example: -7 / 2 truncates to -3; signs differ and -3 * 2 != -7, so the result is -4.
    val truncated = a / b
    // a xor b is negative exactly when the signs differ; a zero remainder (-6 / 2) keeps the
    // truncated value.
    return if (a xor b < 0 && truncated * b != a) truncated - 1 else truncated
}

/**
 * A 5-field cron schedule — minute, hour, day-of-month, month, day-of-week — evaluated in UTC.
 * Each field takes `*`, a number, a range `a-b`, either `*` or a range followed by a step `/n`,
 * or a comma list of these. Day-of-week runs 0..7, both 0 and 7 meaning Sunday. When day-of-month
 * and day-of-week are both restricted (neither starts with `*`), a day matching either one fires,
 * as in classic cron; otherwise both must match.
 */
class Cron private constructor(
    private val minutes: Long,
    private val hours: Long,
    private val days: Long,
    private val months: Long,
    private val weekdays: Long,
    private val dayOrWeekday: Boolean,
) {
    /** The first minute boundary strictly after [epochSecs] that matches, or null when none
     *  falls within [SEARCH_DAYS] days (e.g. `0 0 31 2 *`). */
    fun nextAfter(epochSecs: Long): Long? {
        val startMinute = floorDiv(epochSecs, 60) + 1
        val firstDay = floorDiv(startMinute, 1440)
        for (day in firstDay until firstDay + SEARCH_DAYS) {
            if (!dayMatches(day)) continue
            val fromMinute = if (day == firstDay) (startMinute - day * 1440).toInt() else 0
            for (m in fromMinute until 1440) {
                if (has(hours, m / 60) && has(minutes, m % 60)) return (day * 1440 + m) * 60
            }
        }
        return null
    }

    private fun dayMatches(epochDay: Long): Boolean {
        // civil-from-days (days since 1970-01-01), integer-only; 1970-01-01 was a Thursday (4).
        val z = epochDay + 719_468L
        val doe = z - floorDiv(z, 146_097L) * 146_097L
        val yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val dom = (doy - (153 * mp + 2) / 5 + 1).toInt()
        val month = (if (mp < 10) mp + 3 else mp - 9).toInt()
        val dow = (epochDay + 4 - floorDiv(epochDay + 4, 7L) * 7).toInt()
        if (!has(months, month)) return false
        return if (dayOrWeekday) has(days, dom) || has(weekdays, dow) else has(days, dom) && has(weekdays, dow)
    }

    private fun has(bits: Long, n: Int) = bits and (1L shl n) != 0L

    companion object {
        /** Leap-day schedules can skip 8 years (2096 → 2104); one more year of margin. */
        private const val SEARCH_DAYS = 366L * 9

        /** Trims and collapses runs of whitespace to single spaces. */
        fun normalize(expr: String): String = expr.trim().split(Regex("\\s+")).joinToString(" ")

        /** Null when [expr] is not five valid fields. */
        fun parse(expr: String): Cron? {
            val f = expr.trim().split(Regex("\\s+"))
            if (f.size != 5) return null
            val minutes = field(f[0], 0, 59) ?: return null
            val hours = field(f[1], 0, 23) ?: return null
            val days = field(f[2], 1, 31) ?: return null
            val months = field(f[3], 1, 12) ?: return null
            var weekdays = field(f[4], 0, 7) ?: return null
            // 7 is Sunday too.
            if (weekdays and (1L shl 7) != 0L) weekdays = weekdays or 1L
            return Cron(minutes, hours, days, months, weekdays, !f[2].startsWith("*") && !f[4].startsWith("*"))
        }

        /** Bit set of the values [text] selects within [min]..[max], or null when malformed. */
        private fun field(text: String, min: Int, max: Int): Long? {
            var bits = 0L
            for (item in text.split(',')) {
                val range = item.substringBefore('/')
                val step = if ('/' in item) item.substringAfter('/').toIntOrNull() ?: return null else 1
                if (step < 1) return null
                val (lo, hi) = when {
                    range == "*" -> min to max
                    '-' in range -> (range.substringBefore('-').toIntOrNull() ?: return null) to
                        (range.substringAfter('-').toIntOrNull() ?: return null)
                    // A bare number with a step (`5/10`) is not accepted.
                    '/' in item -> return null
                    else -> (range.toIntOrNull() ?: return null).let { it to it }
                }
                if (lo < min || hi > max || lo > hi) return null
                for (n in lo..hi step step) bits = bits or (1L shl n)
            }
            return bits
        }
    }
}
