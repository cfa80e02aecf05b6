package tools.relay.newlay.server

import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult

/** First NEG-OPEN round — delegates to the engine. */
private suspend fun reconcileOpen(
    engine: Negentropy,
    initial: ByteArray,
): ReconcileResult = engine.reconcile(initial)
