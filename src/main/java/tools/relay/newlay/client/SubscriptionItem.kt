/*
 * One subscription item: a received event, an end-of-stored-events marker, or a closing message.
 */
package tools.relay.newlay.client

sealed class SubscriptionItem {
    class Event(val event: tools.relay.newlay.core.Event) : SubscriptionItem()
    data object Eose : SubscriptionItem()
    class Closed(val message: String) : SubscriptionItem()
}
