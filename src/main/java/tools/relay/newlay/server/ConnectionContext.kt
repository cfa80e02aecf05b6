package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.wire.RelayMessage

/**
 * The observable state surface of a single connection.
 */
interface ConnectionContext {
    val connId: Long
    val remoteHost: String
    val subscriptionCount: Int
    /**
     * This can hold several keys, since one connection may authenticate more than one pubkey.
     */
    val authedPubkeys: Set<PubKey>

    fun hasSubscription(subId: String): Boolean

    fun push(message: RelayMessage)

    /** Arbitrary per-session state that a plugin carries along. */
    var policyState: Any?
}
