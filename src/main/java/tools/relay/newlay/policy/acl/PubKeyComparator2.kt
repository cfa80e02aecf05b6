package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.PubKey

/**
 * Same ordering as PubKeyComparator1: by hex string.
 */
class PubKeyComparator2<T> : Comparator<PubKey> {
    override fun compare(
        a: PubKey,
        b: PubKey,
    ): Int = compareValues(a.hex, b.hex)
}
