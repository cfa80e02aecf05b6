package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.store.EventQuery

/**
 * Dependencies and settings for the bridge gateway.
 */
class BridgeOptions(
    val ingest: EventIngest,
    val query: EventQuery,
    val policy: RelayPolicy,
    val auth: HttpUserAuth,
    val nip29: Nip29Endpoints?,
    val readGate: ReadGate,
    val membershipGate: RelayMembershipGate? = null,
    val pGateFilters: ((List<Filter>, Set<PubKey>) -> String?)? = null,
    val wallclockMillis: () -> Long,
    val realIpHeader: String? = null,
    val identity: RelayIdentity? = null,
    val presence: PresenceTracker? = null,
)
