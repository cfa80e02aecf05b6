package tools.relay.newlay.store

import tools.relay.newlay.core.Filter

// Filters paired with their derived plans. A plan is looked up by the filter's selection fields
// (ids, search, authors, kinds, tags) only, not by the whole filter.
class QueryPlans(internal val entries: List<Entry>) {
    // First entry whose filter has the same selection as `f`, or null.
    internal fun find(f: Filter): Entry? = entries.firstOrNull { sameSelection(it.filter, f) }

    /**
     * Filters that differ only outside these five fields share a plan. When several entries match,
     * the first one wins.
     */
    private fun sameSelection(a: Filter, b: Filter): Boolean =
        a.ids == b.ids && a.search == b.search && a.authors == b.authors &&
            a.kinds == b.kinds && a.tags == b.tags

    // One filter with its optional derived plan.
    class Entry(val filter: Filter, val plan: Any?)
}
