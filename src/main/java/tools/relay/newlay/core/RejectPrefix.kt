package tools.relay.newlay.core

/**
 * Machine-readable rejection prefixes. The wire strings are enumerated here once
 * and rejection messages are formatted through [format].
 */
enum class RejectPrefix(val wire: String) {
    Duplicate("duplicate"),
    Pow("pow"),
    Blocked("blocked"),
    RateLimited("rate-limited"),
    Invalid("invalid"),
    Restricted("restricted"),
    AuthRequired("auth-required"),
    Mute("mute"),
    Error("error");

    /**
     * For example, RateLimited.format("slow down") returns "rate-limited: slow down".
     */
    fun format(message: String): String = "$wire: $message"
}
