package tools.relay.newlay.cordn.service

// Size and count ceilings for coordinator requests and paged reads.
internal object CoordinatorLimits {
    // Max decoded byte length of a single MLS payload.
    const val MAX_COORDINATOR_MLS_PAYLOAD_BYTES: Int = 1_048_576

    // Max decoded byte length of a serialized MLS KeyPackage.
    const val MAX_COORDINATOR_KEY_PACKAGE_BYTES: Int = 65_536

    // Max encoded byte size of one page of a paginated read. A page that would exceed
    // this returns the collected prefix and reports that more items remain.
    const val COORDINATOR_PAGE_MAX_BYTES: Int = 262_144

    // Upper bound on a coordinator pagination `limit`.
    const val MAX_COORDINATOR_PAGE_LIMIT: Int = 500

    // Per-request item ceilings.
    const val MAX_COORDINATOR_ACKS_PER_REQUEST: Int = 500
    /**
     * Each per-request ceiling is checked on its own and matches MAX_COORDINATOR_PAGE_LIMIT at
     * 500.
     */
    const val MAX_COORDINATOR_GROUPS_PER_REQUEST: Int = 500
    /**
     * Removal refs have their own ceiling, separate from acks and groups.
     */
    const val MAX_COORDINATOR_REMOVAL_REFS_PER_REQUEST: Int = 500

    // Cap on the number of pubkeys in one key-package search.
    const val MAX_COORDINATOR_SEARCH_PUBKEYS: Int = 500

    // Max length of an opaque cursor string.
    const val MAX_COORDINATOR_CURSOR_CHARS: Int = 64

    // Max length of an identifier-like field.
    const val MAX_COORDINATOR_IDENTIFIER_CHARS: Int = 256

    // Max Base64 string length that can decode to at most `bytes` bytes.
    fun maxBase64Chars(bytes: Int): Int = ((bytes + 2) / 3) * 4
}
