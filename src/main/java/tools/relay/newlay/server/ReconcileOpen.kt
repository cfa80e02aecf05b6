package tools.relay.newlay.server

import tools.relay.newlay.core.negentropy.Negentropy
import tools.relay.newlay.core.negentropy.ReconcileResult

/** NEG-OPEN 첫 라운드 — 엔진 위임. */
private suspend fun reconcileOpen(
    engine: Negentropy,
    initial: ByteArray,
): ReconcileResult = engine.reconcile(initial)
