package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.wire.RelayMessage

/**
 * 커넥션 한 개의 관찰 가능한 상태 표면.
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

    /** 플러그인이 세션별로 들고 가는 임의 상태. */
    var policyState: Any?
}
