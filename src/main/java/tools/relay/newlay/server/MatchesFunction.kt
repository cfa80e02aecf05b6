/*
 * Adapts one CoordinatorRpc's matches check into a plain two-argument Boolean function value.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/** Function reference to [CoordinatorRpc.matches]. */
private class MatchesFunction(
    private val receiver: CoordinatorRpc,
) : (Event, Set<PubKey>) -> Boolean {
    /**
     * The result comes straight from matches.
     */
    override fun invoke(event: Event, keys: Set<PubKey>): Boolean = receiver.matches(event, keys)
}
