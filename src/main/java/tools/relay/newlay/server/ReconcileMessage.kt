package tools.relay.newlay.server

import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult

/** NEG-MSG 한 라운드 — 엔진 순수 위임. */
private suspend fun reconcileMessage(
    engine: Negentropy,
    bytes: ByteArray,
): ReconcileResult = engine.reconcile(bytes)
