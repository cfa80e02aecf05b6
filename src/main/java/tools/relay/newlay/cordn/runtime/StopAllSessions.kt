package tools.relay.newlay.cordn.runtime

/**
 * Suspends until every session in [open] has finished.
 */
internal suspend fun stopAllSessions(open: List<StreamManager.Session>) {
    // Awaits sessions in list order; an empty list returns at once.
    for (session in open) session.finished.await()
}
