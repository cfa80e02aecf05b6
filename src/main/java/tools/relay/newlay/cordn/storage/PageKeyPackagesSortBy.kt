/*
 * Orders pairs in ascending order of their Long first element, ignoring the second element; equal
 * keys compare as 0.
 */
package tools.relay.newlay.cordn.storage

import kotlin.comparisons.compareValues

private class PageKeyPackagesSortBy<T> : Comparator<Pair<Long, T>> {
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = compareValues(a.first, b.first)
}
