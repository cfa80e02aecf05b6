/*
 * Bundles a core Filter with its QueryExtensions in one value with read-only properties.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Filter

internal class ParsedFilter(val filter: Filter, val ext: QueryExtensions)
