/*
 * Orders PubKey values by ascending hex, using compareValues natural ordering.
 */
package tools.relay.newlay.policy.acl

import tools.relay.newlay.core.PubKey

class PubKeyComparator<T> : Comparator<PubKey> {
    override fun compare(
        a: PubKey,
        b: PubKey,
    ): Int = compareValues(a.hex, b.hex)
}
