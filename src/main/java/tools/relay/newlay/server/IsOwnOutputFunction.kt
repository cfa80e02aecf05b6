/*
 * Adapts one CoordinatorRpc's isOwnOutput check into a plain two-argument Boolean function value.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey

/** Function reference to [CoordinatorRpc.isOwnOutput]. */
private class IsOwnOutputFunction(
    private val receiver: CoordinatorRpc,
) : (Event, Set<PubKey>) -> Boolean {
    /**
     * Both arguments pass through unchanged to the held receiver.
     */
    override fun invoke(event: Event, keys: Set<PubKey>): Boolean = receiver.isOwnOutput(event, keys)
}
