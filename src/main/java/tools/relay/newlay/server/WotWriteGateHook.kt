package tools.relay.newlay.server

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.wot.WotWriteGate

/**
 * Exposes the gate's membership check as a predicate that is true when the pubkey is in the web of
 * trust.
 */
internal fun WotWriteGate.wotWriteGateHook(): (PubKey) -> Boolean = { pk -> inWebOfTrust(pk) }
