package tools.relay.newlay.client

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import tools.relay.newlay.core.Event

/**
 * Folds one [SubscriptionItem] into [out] (keyed by event-id hex), returning `true` while
 * collection should continue.
 *
 *  - [SubscriptionItem.Event] — stored by id; continue.
 *  - [SubscriptionItem.Eose] — stop collecting.
 *  - [SubscriptionItem.Closed] — records the item's message in [closedReason] and stops.
 */
internal suspend fun collectSubscriptionItem(
    out: LinkedHashMap<String, Event>,
    closedReason: Ref.ObjectRef<String?>,
    item: SubscriptionItem,
): Boolean {
    // A repeated event id overwrites the earlier entry but keeps its original insertion position.
    when (item) {
        is SubscriptionItem.Event -> out[item.event.id.hex] = item.event
        is SubscriptionItem.Eose -> return false
        is SubscriptionItem.Closed -> {
            // Set before returning false so the caller can tell a relay close from a normal end of
            // stored events.
            closedReason.element = item.message
            return false
        }
    }
    // Only events reach here; collection continues.
    return true
}
