package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.PostingsQuery
import tools.relay.newlay.store.PostingsResult

/** Postings lookup for NEG-OPEN, up to cap. */
private suspend fun fetchPostings(
    postingsQuery: PostingsQuery,
    filter: Filter,
    cap: Int,
): PostingsResult = postingsQuery.postings(filter, cap)
