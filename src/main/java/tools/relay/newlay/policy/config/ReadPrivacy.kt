/*
 * Enumerates three read-access levels, ranging from open reads to recipient-or-author gating.
 */
package tools.relay.newlay.policy.config

enum class ReadPrivacy {
    OPEN,
    RECIPIENT_GATED,
    RECIPIENT_OR_AUTHOR_GATED,
}
