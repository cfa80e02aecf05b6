package tools.relay.newlay.server

import tools.relay.newlay.core.toHex

/** The canonical hyphenated form (`8-4-4-4-12` lowercase hex). */
private val UUID_HYPHENATED = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

/** The 32-char unhyphenated form. */
private val UUID_SIMPLE = Regex("^[0-9a-f]{32}$")

/**
 * Parse a workflow UUID. Accepts the canonical hyphenated form and the bare
 * 32-hex form; returns the canonical lowercased hyphenated string, or `null` if the
 * input is not a UUID. Does NOT accept IRI-wrapped ids — callers must supply a bare UUID.
 */
fun parseWorkflowUuid(raw: String): String? {
    // Trimming and lowercasing first lets padded or uppercase input match the lowercase-only
    // patterns and come back canonical.
    val lowered = raw.trim().lowercase()
    if (UUID_HYPHENATED.matches(lowered)) return lowered
    if (UUID_SIMPLE.matches(lowered)) {
        // Splits the 32 hex chars at 8, 12, 16 and 20 into the 8-4-4-4-12 groups.
        return "${lowered.substring(0, 8)}-${lowered.substring(8, 12)}-${lowered.substring(12, 16)}-" +
            "${lowered.substring(16, 20)}-${lowered.substring(20)}"
    }
    return null
}

/**
 * A random RFC-4122 v4 UUID (`xxxxxxxx-xxxx-4xxx-yxxx-…`) built from secure random
 * bytes; the version/variant nibbles are set so the string is a well-formed UUID.
 */
fun randomUuidString(): String {
    val b = secureRandomBytes(16)
    // Keeps the low nibble and sets the high nibble to 4, so the third group always starts with 4.
    b[6] = (b[6].toInt() and 0x0f or 0x40).toByte() // version 4.
    // Keeps the low six bits and sets the top two to 10, so the fourth group starts with 8, 9, a
    // or b.
    b[8] = (b[8].toInt() and 0x3f or 0x80).toByte() // RFC-4122 variant.
    val hex = b.toHex()
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
        "${hex.substring(16, 20)}-${hex.substring(20)}"
}
