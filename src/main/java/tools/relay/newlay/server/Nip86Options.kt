package tools.relay.newlay.server

import tools.relay.newlay.core.EventId
import tools.relay.newlay.policy.AclSnapshotHolder
import tools.relay.newlay.policy.acl.PolicyActor

/**
 * Dependencies of the NIP-86 admin surface, injected by the server.
 */
class Nip86Options(
    /** Who administers this relay. */
    val actor: PolicyActor,
    val acl: AclSnapshotHolder,
    /** The origins this relay answers on. NIP-98 binds to one of them. */
    val relayUrls: List<String>,
    /** The active `newlay serve` identity, if known. */
    val relayIdentityPubkeyHex: String? = null,
    /** Set when Cordn forces open reads. */
    val cordnForcesOpenReads: Boolean = false,
    /** Called with the id of a banned event. */
    val onEventBanned: suspend (EventId) -> Unit = {},
)
