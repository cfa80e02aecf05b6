/*
 * Answers queries, counts and id lookups by walking the whole idx_time index in one read
 * transaction. For each posting it fetches the stored record, drops missing, expired or
 * unparseable ones, and tests the decoded event against every filter. query and count share this
 * skeleton: Posting.id extracts the event id, isExpiredRecord is checked against one clock
 * reading, and loadEvent decodes the stored JSON. Search filters add a token match gated by
 * searchConfig, and only query consults spamOracle.
 */
package tools.relay.newlay.store

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.matches
import tools.relay.newlay.core.search.SearchContent

/**
 * Correctness-first [EventQuery] that iterates the `idx_time` index, decodes each [Event], and matches
 * against a [Filter].
 */
public class NaiveEventQuery(
    private val store: Store,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val searchConfig: SearchConfig = SearchConfig(),
    private val spamOracle: SpamOracle = NoOpSpamOracle,
) : EventQuery {
    /** Returns events matching any filter in [filters], honoring per-filter limits up to [maxLimit]. */
    public override fun query(filters: List<Filter>, defaultLimit: Int, maxLimit: Int): List<Event> {
        // An empty filter list returns before any transaction is opened.
        if (filters.isEmpty()) return emptyList()
        // The clock is read once so every record in the scan is judged against the same time.
        val now = nowSeconds()
        // Per-filter budget: a null limit takes defaultLimit, then the value is clamped to
        // 0..maxLimit; with 500 and 5000, null gives 500, 9000 gives 5000 and -3 gives 0, so that
        // filter never contributes.
        val remaining = IntArray(filters.size) { i ->
            (filters[i].limit ?: defaultLimit).coerceIn(0, maxLimit)
        }
        val searchQueries = filters.map(::searchQueryOrNull)
        // True only for filters that have a search query and for which filterIncludesSpam is
        // false; only these filters check the sender against spamOracle.
        val includeSpam = BooleanArray(filters.size) { i ->
            searchQueries[i] != null && !filterIncludesSpam(filters[i])
        }
        val result = mutableListOf<Event>()
        store.env.read { txn ->
            txn.forEachFrom(store.dbs.idxTime) { compositeKey, _ ->
                val eventId = Posting.id(compositeKey)
                // A posting whose event record is absent is skipped, and returning true keeps the
                // scan going.
                val record = txn.get(store.dbs.events, eventId.bytes) ?: return@forEachFrom true
                if (isExpiredRecord(record, now)) return@forEachFrom true
                val event = loadEvent(record) ?: return@forEachFrom true
                var matched = false
                var senderIsSpam = false
                var spamChecked = false
                // Tokens are computed once per event and shared across filters.
                var tokens: Set<String>? = null
                var filterIndex = 0
                while (filterIndex < filters.size) {
                    // Filters already out of budget, or not matching the event, are passed over
                    // without consuming anything.
                    if (remaining[filterIndex] <= 0 || !filters[filterIndex].matches(event)) {
                        filterIndex++
                        continue
                    }
                    val searchQuery = searchQueries[filterIndex]
                    var consume = true
                    if (searchQuery != null) {
                        // A search filter never accepts an event whose kind searchConfig does not
                        // index, so such events cannot consume its budget.
                        if (!searchConfig.indexes(event.kind)) {
                            consume = false
                        } else if (!searchQuery.matches(
                                tokens ?: SearchContent.tokens(event.kind, event.content).also { tokens = it },
                            )
                        ) {
                            consume = false
                        } else if (includeSpam[filterIndex]) {
                            // The oracle is asked at most once per event, and only once a filter
                            // needing the check has matched it.
                            if (!spamChecked) {
                                senderIsSpam = spamOracle.isSpam(event.pubkey.bytes)
                                spamChecked = true
                            }
                            consume = !senderIsSpam
                        }
                    }
                    if (consume) {
                        remaining[filterIndex]--
                        matched = true
                    }
                    filterIndex++
                }
                // An event accepted by several filters is added once but has decremented each of
                // their budgets.
                if (matched) result.add(event)
                // Once every filter has hit its limit, no later index entry can contribute → early-exit.
                remaining.any { it > 0 }
            }
        }
        return result
    }

    public override fun getById(id: EventId): Event? = store.env.read { txn ->
        val record = txn.get(store.dbs.events, id.bytes) ?: return@read null
        // An expired record is treated like a missing one and yields null.
        if (isExpiredRecord(record, nowSeconds())) return@read null
        loadEvent(record)
    }

    /**
     * Returns the total number of events matching [filters] (no limit) by iterating `idx_time`. Search
     * extensions are honored the same way as in [query]; no spam filtering is applied.
     */
    public override fun count(filters: List<Filter>): Long {
        if (filters.isEmpty()) return 0L
        val now = nowSeconds()
        val searchQueries = filters.map(::searchQueryOrNull)
        var total = 0L
        store.env.read { txn ->
            txn.forEachFrom(store.dbs.idxTime) { compositeKey, _ ->
                val eventId = Posting.id(compositeKey)
                val record = txn.get(store.dbs.events, eventId.bytes) ?: return@forEachFrom true
                if (isExpiredRecord(record, now)) return@forEachFrom true
                val event = loadEvent(record) ?: return@forEachFrom true
                var tokens: Set<String>? = null
                // Counting stops at the first filter that accepts the event, so an event matching
                // several filters adds one to the total.
                for (i in filters.indices) {
                    if (!filters[i].matches(event)) continue
                    val sq = searchQueries[i]
                    if (sq != null) {
                        if (!searchConfig.indexes(event.kind)) continue
                        val eventTokens = tokens ?: SearchContent.tokens(event.kind, event.content).also { tokens = it }
                        if (!sq.matches(eventTokens)) continue
                    }
                    total++
                    return@forEachFrom true
                }
                true
            }
        }
        return total
    }

    // indexed is false because every query scans the whole idx_time index.
    public override fun estimate(filter: Filter): QueryCostEstimate = QueryCostEstimate(
        indexed = false,
        estPostings = -1L,
        timeBounded = filter.hasTimeBound,
        streams = 1,
        limit = filter.limit,
    )

    private fun loadEvent(record: ByteArray?): Event? {
        if (record == null) return null
        // Any parse result other than Ok yields null, so callers silently skip records that fail
        // to decode.
        return when (val parsed = EventCodec.parseStored(EventRecord.json(record))) {
            is ParseResult.Ok -> parsed.event
            else -> null
        }
    }
}
