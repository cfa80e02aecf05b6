/*
 * Orders PubkeyEntry by pubkey only, so entries differing only in reason compare equal.
 */
package tools.relay.newlay.policy.acl

class PubkeyEntryComparator<T> : Comparator<PubkeyEntry> {
    override fun compare(
        a: PubkeyEntry,
        b: PubkeyEntry,
    ): Int = compareValues(a.pubkey, b.pubkey)
}
