/*
 * Orders EventEntry values by ascending id, using its natural comparison.
 */
package tools.relay.newlay.policy.acl

class EventEntryComparator<T> : Comparator<EventEntry> {
    override fun compare(
        a: EventEntry,
        b: EventEntry,
    ): Int = compareValues(a.id, b.id)
}
