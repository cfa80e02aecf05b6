/*
 * Reports whether an event's signature passes Schnorr verification.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.crypto.Schnorr

internal suspend fun sigOk(event: Event): Boolean {
    return Schnorr.verify(event)
}
