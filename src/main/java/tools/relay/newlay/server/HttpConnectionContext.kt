package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.wire.RelayMessage

/**
 * A minimal [ConnectionContext] for the stateless HTTP bridge.
 *
 * Each bridged request is an independent "connection" — there are no held subscriptions, so
 * [push] is a no-op and [hasSubscription] is always false. The only real state is the optional
 * signer the request authenticated as, surfaced through [authedPubkeys].
 */
class HttpConnectionContext(
    override val connId: Long,
    override val remoteHost: String,
    signer: PubKey?,
) : ConnectionContext {
    /**
     * At most one key, and an unauthenticated request gets an empty set rather than null.
     */
    override val authedPubkeys: Set<PubKey> = if (signer != null) setOf(signer) else emptySet()

    override val subscriptionCount: Int = 0

    /**
     * Starts null on every request; nothing here carries it to a later request.
     */
    override var policyState: Any? = null

    override fun push(message: RelayMessage) {
        /* no-op: no held subscriptions over the stateless HTTP bridge */
    }

    /**
     * Always false, matching push dropping every message.
     */
    override fun hasSubscription(subId: String): Boolean = false
}
