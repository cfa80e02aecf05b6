package tools.relay.newlay.policy.acl

/**
 * Same ordering as PubkeyEntryComparator1: by pubkey only, reason ignored.
 */
class PubkeyEntryComparator2<T> : Comparator<PubkeyEntry> {
    override fun compare(
        a: PubkeyEntry,
        b: PubkeyEntry,
    ): Int = compareValues(a.pubkey, b.pubkey)
}
