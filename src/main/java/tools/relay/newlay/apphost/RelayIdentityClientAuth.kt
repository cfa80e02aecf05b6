/*
 * Answers a relay's authentication challenge by having the held identity sign an event tagged with
 * the relay URL and challenge.
 */
package tools.relay.newlay.apphost

import tools.relay.newlay.client.ClientAuth
import tools.relay.newlay.core.Event
import tools.relay.newlay.crypto.RelayIdentity

internal class RelayIdentityClientAuth(private val identity: RelayIdentity) : ClientAuth {
    /**
     * createdAt is whole seconds, since integer division truncates milliseconds: 1999 ms becomes
     * 1.
     */
    override fun authEvent(relayUrl: String, challenge: String): Event = identity.signEvent(
        createdAt = wallclockMillis() / 1000,
        kind = 22242,
        tags = listOf(listOf("relay", relayUrl), listOf("challenge", challenge)),
        content = "",
    )
}
