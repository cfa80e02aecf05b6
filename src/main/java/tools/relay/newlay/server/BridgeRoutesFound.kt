package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter

/**
 * Runs the bridge profile-name search: queries the bridge corpus with [filters], keeps the
 * events [visibility] lets the viewer see and lets [ProfileNameSearch] pick the matches.
 *
 * @param options the `bridge` surface's corpus.
 * @param filters the request's base filters.
 * @param request the parsed search request.
 * @param visibility the viewer predicate.
 * @return the selected [Event]s.
 */
internal suspend fun bridgeRoutesFound(
    options: BridgeOptions,
    filters: List<Filter>,
    request: ProfileNameSearch.Request,
    visibility: EventVisibility,
): List<Event> {
    // Visibility is applied after the store's 5000 limits, so hidden events still use up those
    // limits and fewer visible matches may reach ProfileNameSearch.
    val corpus = options.query.query(filters, 5000, 5000)
        .filter { visibility.canSee(it) }
    return ProfileNameSearch.select(request, corpus)
}
