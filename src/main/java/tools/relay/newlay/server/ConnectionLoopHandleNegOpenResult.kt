package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.store.PostingsQuery
import tools.relay.newlay.store.PostingsResult
import tools.relay.newlay.store.QueryPlans

/**
 * `NEG-OPEN` result: the postings for [filter], capped at [cap], using [negPlans].
 */
internal suspend fun ConnectionLoop.handleNegOpenResult(postingsQuery: PostingsQuery, filter: Filter, cap: Int, negPlans: QueryPlans): PostingsResult =
    postingsQuery.postings(filter, cap, negPlans)
