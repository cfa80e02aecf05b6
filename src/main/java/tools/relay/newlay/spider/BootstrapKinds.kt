package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

/** Owner-published kinds used to bootstrap the follow graph. */
internal val OWNER_BOOTSTRAP_KINDS = setOf(
    3,      // ContactList
    30000,  // CategorizedPeople
    10002,  // RelayListMetadata
)

/**
 * Gives the first 8 hex characters of the key.
 */
internal fun short(key: PubKey) = key.hex.take(8)
