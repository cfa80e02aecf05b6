package tools.relay.newlay.server

import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult

/** One NEG-MSG round — pure delegation to the engine. */
private suspend fun reconcileMessage(
    engine: Negentropy,
    bytes: ByteArray,
): ReconcileResult = engine.reconcile(bytes)
