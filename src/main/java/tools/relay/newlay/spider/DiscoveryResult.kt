package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

/**
 * The outcome of [discover]: the follow set, the usable write relays of each follow, the follows with no
 * cached relay list, and the owner's read relays.
 *
 * Every [follows] author has either an entry in [authorRelays], or is in [missingRelayLists]
 * (or neither, if its relay list has no usable relay).
 */
class DiscoveryResult(
    /** The p-tags of the owner's contact list and selected follow sets, owner excluded — the follow set. */
    val follows: List<PubKey>,
    /** The usable write relays (one URL per host) from each follow's cached kind 10002. */
    val authorRelays: Map<PubKey, List<String>>,
    /** Follows with no cached kind 10002. */
    val missingRelayLists: List<PubKey>,
    /** The usable read relays from the owner's own cached kind 10002. */
    val ownerReadRelays: List<String>,
)
