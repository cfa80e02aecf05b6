package tools.relay.newlay.server.huddle

import tools.relay.newlay.core.toHex
import tools.relay.newlay.server.secureRandomBytes

/** Fresh random UUID string for huddle ids/generations. */
fun randomUuid(): String {
    // Sixteen random bytes give the 128 bits of a UUID before the version and variant bits are
    // forced.
    val bytes = secureRandomBytes(16)
    // RFC 4122 v4: set version and variant bits.
    bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x40).toByte()
    // Keeps the low six bits and sets the top two to binary 10, the RFC 4122 variant.
    bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
    val hex = bytes.toHex()
    // The 32 hex characters are split 8-4-4-4-12, the standard UUID grouping.
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
}
