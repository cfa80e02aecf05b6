package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.buzz.BuzzDatabases

/**
 * The collaborators of the workflows REST API: the HTTP user auth, the store, the
 * databases, the intake [directory] and the relay-membership check.
 */
class WorkflowApiOptions(
    val auth: HttpUserAuth,
    val store: Store,
    val dbs: BuzzDatabases,
    /** The intake collaborator. */
    val directory: GroupDirectory,
    /** Whether a pubkey is a relay member, or `null` when no check is supplied. */
    val isRelayMember: ((PubKey) -> Boolean)?,
)
