package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.PostingsQuery
import tools.relay.newlay.store.PostingsResult

/** NEG-OPEN 용 postings 조회 — cap 까지. */
private suspend fun fetchPostings(
    postingsQuery: PostingsQuery,
    filter: Filter,
    cap: Int,
): PostingsResult = postingsQuery.postings(filter, cap)
