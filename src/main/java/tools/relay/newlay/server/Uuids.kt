package tools.relay.newlay.server

/**
 * Parse a UUID in hyphenated or compact hex form.
 *
 * Returns the canonical **lowercase hyphenated** form, or null when [raw] is not exactly 32 hex chars
 * (optionally hyphenated 8-4-4-4-12).
 */
internal fun canonicalUuidOrNull(raw: String): String? {
    val hex = when (raw.length) {
        32 -> raw
        36 -> {
            if (raw[8] != '-' || raw[13] != '-' || raw[18] != '-' || raw[23] != '-') return null
            buildString(32) {
                for (i in raw.indices) {
                    if (i == 8 || i == 13 || i == 18 || i == 23) continue
                    append(raw[i])
                }
            }
        }
        else -> return null
    }
    if (hex.any { it.digitToIntOrNull(16) == null }) return null
    val canonical = hex.lowercase()
    return "${canonical.substring(0, 8)}-${canonical.substring(8, 12)}-" +
        "${canonical.substring(12, 16)}-${canonical.substring(16, 20)}-${canonical.substring(20, 32)}"
}
