/*
 * Orders pairs in descending order of their Long first element by swapping the arguments to
 * compareValues.
 */
package tools.relay.newlay.cordn.storage

import kotlin.comparisons.compareValues

private class PageKeyPackagesSortByDescending<T> : Comparator<Pair<Long, T>> {
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = compareValues(b.first, a.first)
}
