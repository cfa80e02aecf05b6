package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey

/** Read authorization for the git data plane. */
interface GitAuthz {
    /** Decide whether [caller] may read [repo] owned by [ownerHex]. */
    suspend fun authorizeRead(ownerHex: String, repo: String, caller: PubKey?): GitReadDecision

    /** True when [caller] is a member of this relay. */
    fun isRelayMember(caller: PubKey): Boolean
}
