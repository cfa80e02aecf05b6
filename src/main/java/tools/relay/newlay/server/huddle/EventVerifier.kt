package tools.relay.newlay.server.huddle

import tools.relay.newlay.core.Event
import tools.relay.newlay.crypto.Schnorr

/** Signature check for events the huddle endpoints receive; the id was checked when the event was parsed. */
internal object EventVerifier {
    fun isEventValid(event: Event): Boolean = Schnorr.verify(event)
}
