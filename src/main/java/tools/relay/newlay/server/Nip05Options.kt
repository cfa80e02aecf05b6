package tools.relay.newlay.server

/**
 * Relay-wide NIP-05 options.
 *
 * - [names]: the `names` map — `username` -> pubkey.
 * - [relayUrls]: the relay URLs to advertise.
 */
class Nip05Options(
    val names: Map<String, String>,
    val relayUrls: List<String>,
)
