package tools.relay.newlay.client

import kotlinx.coroutines.flow.FlowCollector

/** Discards every emitted value; used to drain [fetchOnce]'s flow to completion. */
internal object FetchOnceCollector : FlowCollector<Unit> {
    /**
     * Values are dropped because the fold's side effects already hold the results.
     */
    override suspend fun emit(value: Unit) = Unit
}
