package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey

/**
 * The adapter that lets the real [Nip29Service] satisfy [Nip29Endpoints]. The service already carries the
 * seam's shapes, so every member simply delegates. The NIP-29 twin of [Nip43Wiring].
 */
class Nip29Wiring(private val service: Nip29Service) : Nip29Endpoints {

    /**
     * Read through on every access, so it follows whatever the service currently reports.
     */
    override val identityPubkey: PubKey get() = service.identityPubkey

    override fun routes(event: Event): Boolean = service.routes(event)

    /**
     * Does not check routes first; callers must do that before handing an event over.
     */
    override suspend fun handle(event: Event): Nip29Endpoints.Outcome = service.handle(event)

    override suspend fun gateReq(filters: List<Filter>, authedPubkeys: Set<PubKey>): Nip29Endpoints.ReqGate =
        service.gateReq(filters, authedPubkeys)
}
