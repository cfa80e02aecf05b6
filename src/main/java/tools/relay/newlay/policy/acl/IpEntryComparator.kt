/*
 * Orders IpEntry values by ascending ip, using its natural comparison.
 */
package tools.relay.newlay.policy.acl

class IpEntryComparator<T> : Comparator<IpEntry> {
    override fun compare(
        a: IpEntry,
        b: IpEntry,
    ): Int = compareValues(a.ip, b.ip)
}
