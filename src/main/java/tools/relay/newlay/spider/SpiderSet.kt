package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

/**
 * What the spider backfills on an owner's behalf. All limits are validated on construction.
 */
class SpiderSet(
    /** This set's identity. */
    val owner: PubKey,
    /** Number of replicas; must be at least 1. */
    val replicas: Int = 2,
    /** Which kinds to backfill; `null` leaves the choice to the engine. */
    val kinds: List<Int>? = null,
    /** Whether a live notification stream is attached. */
    val notificationStream: Boolean = true,
    /** Hostname excludes for this set. */
    val hostnameExcludes: List<String> = emptyList(),
    /** Explicit follow-set `d` tags; `null` when none are given. */
    val followSetDTags: List<String>? = null,
    /** Cap on simultaneously-connected relays for this set. */
    val maxRelays: Int = 25,
    /** Max member authors per REQ, between 1 and 50. */
    val maxAuthorsPerFilter: Int = 50,
) {
    /**
     * Limits are checked before excludes is built, so an invalid set throws before any excluder is
     * built.
     */
    init {
        require(replicas >= 1) { "replicas must be >= 1" }
        require(maxRelays >= 1) { "maxRelays must be >= 1" }
        // A value of 0 or anything above 50 is rejected here, so every REQ carries between 1 and
        // 50 authors.
        require(maxAuthorsPerFilter in 1..50) { "maxAuthorsPerFilter must be in 1..50" }
    }

    /** Host excluder built from [hostnameExcludes]. */
    val excludes: HostExcludes = HostExcludes(hostnameExcludes)
}
