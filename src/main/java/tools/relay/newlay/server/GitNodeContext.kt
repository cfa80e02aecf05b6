package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.config.GitSettings
import tools.relay.newlay.store.EventQuery
import tools.relay.newlay.store.Store

/**
 * The state a git node needs: read access to published events, the store, the relay
 * identity and git settings, the managed-repo directory, and the push-role resolver.
 */
class GitNodeContext(
    val query: EventQuery,
    val store: Store,
    val identity: RelayIdentity?,
    val settings: GitSettings,
    val dir: String,
    val resolvePushRole: suspend (PubKey, String, Event?) -> String?,
)
