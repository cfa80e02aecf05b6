/*
 * Converts a duration string with an optional h, m or s suffix into whole seconds; a bare number
 * counts as seconds, and negative, non-numeric or overflowing input throws WorkflowException.
 */
package tools.relay.newlay.workflow

fun parseDurationSecs(duration: String): Long {
    val s = duration.trim()
    when {
        s.endsWith("h") -> {
            val n = durationNum(s, s.dropLast(1))
            // Comparing against MAX_VALUE / 3600 before multiplying keeps n * 3600 from wrapping;
            // "2h" passes and returns 7200.
            if (n > Long.MAX_VALUE / 3600)
                throw WorkflowException("invalid definition: duration overflow: $s")
            return n * 3600
        }
        s.endsWith("m") -> {
            val n = durationNum(s, s.dropLast(1))
            if (n > Long.MAX_VALUE / 60)
                throw WorkflowException("invalid definition: duration overflow: $s")
            return n * 60
        }
        s.endsWith("s") -> return durationNum(s, s.dropLast(1))
        else -> return durationNum(s, s)
    }
}

private fun durationError(s: String): Nothing = throw WorkflowException("invalid definition: invalid duration: $s")

private fun durationNum(s: String, n: String): Long =
    n.trim().toLongOrNull()?.takeIf { it >= 0 } ?: durationError(s)
