package tools.relay.newlay.core

/**
 * Composes the relay-hinted coordinator link: [COORDINATOR_LINK_PREFIX] followed
 * by the coordinator's `nprofile1…` bech32. A NIP-19 encode with no I/O.
 */
public object CordnAddress {

    /** The coordinator deep-link prefix. */
    public const val COORDINATOR_LINK_PREFIX: String =
        "https://chat.example/chat/coordinators?c="

    /** The coordinator's `nprofile1…` bech32, or null if [pubkeyHex] is invalid. */
    public fun nprofile(pubkeyHex: String, relays: List<String>): String? =
        Bech32.encodeNprofile(pubkeyHex, relays)

    /**
     * The full, relay-hinted coordinator link, or null if [pubkeyHex] is invalid.
     */
    public fun coordinatorLink(pubkeyHex: String, relays: List<String>): String? =
        nprofile(pubkeyHex, relays)?.let { COORDINATOR_LINK_PREFIX + it }
}
