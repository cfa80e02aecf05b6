package tools.relay.newlay.server

import tools.relay.newlay.core.Filter

/** COUNT with visibility applied in the bridge. The unrestricted `ALL` view uses the store's count
 *  directly; any other view counts the visibility-filtered rows it would actually return. */
internal fun countVisible(visibility: EventVisibility, options: BridgeOptions, effective: List<Filter>): Long {
            // Identity comparison: only the shared ALL instance takes the store-count shortcut.
            if (visibility === EventVisibility.ALL) return options.query.count(effective)
            // This loads every matching row to count it, so the cost grows with the result size,
            // not just the count.
            return options.query.query(effective).count { visibility.canSee(it) }.toLong()
        }
