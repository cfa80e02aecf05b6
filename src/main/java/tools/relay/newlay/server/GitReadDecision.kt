package tools.relay.newlay.server

/**
 * Result of authorizing a READ of repo data (refs/objects) for anonymous or
 * authenticated callers.
 */
sealed class GitReadDecision {
    /** Serve the data. */
    data object Public : GitReadDecision()

    /** Serve the data only to an authenticated caller. */
    data object Authenticated : GitReadDecision()

    /** Do not serve; the caller is not a relay member. */
    data object NotRelayMember : GitReadDecision()

    /** No repo announcement for that owner/repo. */
    data object NotFound : GitReadDecision()
}
