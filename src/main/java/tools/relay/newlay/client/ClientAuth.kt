package tools.relay.newlay.client

import tools.relay.newlay.core.Event

/**
 * NIP-42 authentication, client side.
 *
 * `ClientAuth` is the contract between the peer client (which observes `AUTH` challenges)
 * and whatever produces the signed auth events.
 */
interface ClientAuth {
    /**
     * Build the signed NIP-42 auth event for [relayUrl] answering [challenge].
     */
    fun authEvent(relayUrl: String, challenge: String): Event
}
