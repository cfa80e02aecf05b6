package tools.relay.newlay.store

import kotlinx.atomicfu.atomic
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.codec.EventCodec
import tools.relay.newlay.core.codec.ParseResult
import tools.relay.newlay.core.hasMatchingTagName
import tools.relay.newlay.core.hll.Hll
import tools.relay.newlay.core.isSubscribable
import tools.relay.newlay.core.search.SearchContent
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.StoreDb

/**
 * The planned [EventQuery]/[CountingQuery]/[PostingsQuery]. Each [Filter] is answered from the
 * cheapest index plan (one tag, authors × kinds, authors or kinds, whichever has the fewest
 * postings), a full `idx_time` scan when no index applies, a point lookup for `ids`, or the
 * search-term index for search filters.
 *
 * Within one index key the dup values are the postings (`t_desc ++ id`), newest first. The
 * postings of several keys are combined with a k-way streaming merge that drops repeated
 * postings. `until` seeks every key to its boundary, and `since` ends a stream once its postings
 * get older. Every candidate is checked against the exact filter (everything the chosen plan does
 * not already guarantee, plus record expiration) before it is materialized.
 */
class PlannedEventQuery(private val store: Store, private val nowSeconds: () -> Long = ::systemEpochSeconds, private val spamOracle: SpamOracle = NoOpSpamOracle) : EventQuery, CountingQuery, PostingsQuery {
    private val dbs: Databases = store.dbs

    // Counts `choosePlan` invocations and read transactions.
    private val choosePlanCalls = atomic(0L)
    private val readTxns = atomic(0L)
    fun plannerStats(): PlannerStats = PlannerStats(choosePlanCalls.value, readTxns.value)

    /** One read transaction, counted. */
    private inline fun <T> read(crossinline block: (ReadTxn) -> T): T {
        readTxns.incrementAndGet()
        return store.env.read { block(it) }
    }

    /** The plan cached for [f] in [plans], if any; [choosePlan] otherwise. */
    private fun planFor(txn: ReadTxn, f: Filter, plans: QueryPlans?): Plan? {
        plans?.find(f)?.let { return it.plan as Plan? }
        return choosePlan(txn, f)
    }

    // ===== EventQuery =====
    override fun query(filters: List<Filter>, defaultLimit: Int, maxLimit: Int): List<Event> =
        query(filters, defaultLimit, maxLimit, null)

    override fun query(filters: List<Filter>, defaultLimit: Int, maxLimit: Int, plans: QueryPlans?): List<Event> {
        if (filters.isEmpty()) return emptyList()
        // Counted like [read], since this block uses the environment directly.
        readTxns.incrementAndGet()
        return store.env.read { txn ->
            // OR across filters, each capped at its own limit; a posting found by several filters
            // is the same event and is emitted once, newest first.
            val merged = filters.flatMap { f ->
                val limit = clampLimit(f, defaultLimit, maxLimit)
                runFilter(txn, f, limit, plans)
            }
            val seen = HashSet<ByteArrayKey>()
            // A posting begins with the inverted timestamp, so ascending unsigned order is newest
            // first. Each filter is capped by its own limit before merging, so the result can hold
            // up to the sum of the limits.
            merged.sortedWith { a, b -> compareUnsignedBytes(a.posting, b.posting) }
                .filter { hit -> seen.add(ByteArrayKey(hit.posting)) }
                .map { it.event }
        }
    }

    /** Snapshot count across filters, deduped by posting (`t_desc ++ id`) for overlap. */
    override fun count(filters: List<Filter>): Long = count(filters, null)

    override fun count(filters: List<Filter>, plans: QueryPlans?): Long {
        if (filters.isEmpty()) return 0L
        readTxns.incrementAndGet()
        return store.env.read { txn ->
            val seen = HashSet<ByteArrayKey>()
            for (f in filters) collectPostings(txn, f, seen, plans)
            seen.size.toLong()
        }
    }

    /**
     * COUNT with HyperLogLog registers. Registers are built for a single filter whose one tag
     * value gives the register offset; any other filter list is counted exactly without them.
     */
    override fun countWithHll(filters: List<Filter>): CountResult = countWithHll(filters, null)

    override fun countWithHll(filters: List<Filter>, plans: QueryPlans?): CountResult {
        if (filters.isEmpty()) return CountResult(0L, false, null)
        readTxns.incrementAndGet()
        return store.env.read { txn ->
            // Offset: the hex digit at position 32 of the filter's only tag value, plus 8.
            val single = filters.singleOrNull()?.takeIf { it.ids == null && searchQueryOrNull(it) == null }
            // Only a 64-character value qualifies. A hex digit gives 0..15, so the offset is
            // always 8..23 and at least 8 pubkey bytes follow it for the rank. A non-hex character
            // gives no offset and an exact count.
            val offset = single?.tags?.values?.singleOrNull()?.singleOrNull()
                ?.takeIf { it.length == 64 }?.get(32)?.digitToIntOrNull(16)?.plus(8)
            if (single != null && offset != null) {
                countOneWithHll(txn, single, offset, plans)
            } else {
                val seen = HashSet<ByteArrayKey>()
                for (f in filters) collectPostings(txn, f, seen, plans)
                CountResult(seen.size.toLong(), false, null)
            }
        }
    }

    /**
     * Exact count of one filter plus HyperLogLog registers over the matching events' pubkeys:
     * the register is the pubkey byte at [offset], its value one more than the number of leading
     * zero bits after it. Without an index plan this falls back to [countOne] and no registers.
     */
    private fun countOneWithHll(txn: ReadTxn, f: Filter, offset: Int, plans: QueryPlans?): CountResult {
        val registers = Hll.emptyRegisters()
        // A filter that is not subscribable counts 0 but still returns an encoded set of empty
        // registers.
        if (!f.isSubscribable) return CountResult(0L, false, Hll.encodeHex(registers))
        // A cached plan entry may hold null; then this falls back to the exact count with no
        // registers.
        val plan = planFor(txn, f, plans) ?: return CountResult(countOne(txn, f, plans), false, null)
        val needsRecord = hasRecordResidual(f, plan)
        var count = 0L
        forEachMergedPosting(txn, plan.db, plan.keys, f) { posting ->
            val rec = txn.get(dbs.events, postingIdBytes(posting))
            if (rec != null && !isExpiredRecord(rec, nowSeconds()) && (!needsRecord || residualMatches(rec, f, plan))) {
                count++
                val register = EventRecord.pubkeyByteAt(rec, offset)
                var rank = 1
                // The rank scans only the bytes after [offset] up to byte 31. When all of them are
                // zero, the rank is 1 + 8 × (31 − offset).
                for (i in offset + 1 until 32) {
                    val b = EventRecord.pubkeyByteAt(rec, i)
                    if (b != 0) {
                        // `b` is compared and counted as a 32-bit Int, so subtracting 24 leaves
                        // the leading zeros inside the byte. For example, bytes 0x00 then 0x10
                        // after the register byte give rank 1 + 8 + 3 = 12.
                        rank += b.countLeadingZeroBits() - 24
                        break
                    }
                    rank += 8
                }
                // The register is read as unsigned and keeps the maximum rank seen, so the order
                // of postings does not change the result.
                if (rank > (registers[register].toInt() and 0xff)) registers[register] = rank.toByte()
            }
            true
        }
        return CountResult(count, false, Hll.encodeHex(registers))
    }

    /** [estimate] for every filter in one read transaction, also collecting the chosen plans. */
    override fun estimateAll(filters: List<Filter>): PlannedEstimate {
        if (filters.isEmpty()) return PlannedEstimate(emptyList(), null)
        val entries = ArrayList<QueryPlans.Entry>(filters.size)
        readTxns.incrementAndGet()
        val estimates = store.env.read { txn ->
            filters.map { estimateIn(txn, it, entries) }
        }
        return PlannedEstimate(estimates, QueryPlans(entries))
    }

    /**
     * The per-filter cost estimate. [carry], when non-null, also records the [Plan] chosen for an
     * indexed filter so a later query can reuse it.
     */
    private fun estimateIn(txn: ReadTxn, filter: Filter, carry: MutableList<QueryPlans.Entry>?): QueryCostEstimate {
        val hasTimeBound = filter.hasTimeBound
        // With `ids` present, the point lookup decides the cost and search terms are not priced.
        val sq = if (filter.ids == null) searchQueryOrNull(filter) else null
        if (!filter.isSubscribable) return QueryCostEstimate(true, 0L, hasTimeBound, 0, filter.limit)

        if (sq != null) {
            // The rarest exact term, or else the rarest prefix expansion, bounds the candidates.
            val cost = if (sq.exact.isNotEmpty()) {
                sq.exact.minOf { txn.dupCount(dbs.searchTerm, searchTermKey(it)) }
            } else {
                sq.prefixes.minOfOrNull { prefix ->
                    expandPrefixKeys(txn, prefix).sumOf { txn.dupCount(dbs.searchTerm, it) }
                } ?: Long.MAX_VALUE
            }
            // No exact terms and no prefixes leave the cost at Long.MAX_VALUE, which is reported
            // as 0.
            return QueryCostEstimate(true, if (cost == Long.MAX_VALUE) 0L else cost, hasTimeBound, 1, filter.limit)
        }

        val ids = filter.ids
        if (ids != null) {
            val distinct = distinctIds(ids)
            return QueryCostEstimate(true, distinct.size.toLong(), hasTimeBound, distinct.size, filter.limit)
        }

        val plan = choosePlan(txn, filter)
        // A null plan is also recorded, so a later [planFor] with these plans reuses "no index
        // plan" and goes to the `idx_time` scan without planning again.
        carry?.add(QueryPlans.Entry(filter, plan))
        if (plan == null) {
            // No index plan: rejected, with the cost reported as -1.
            return QueryCostEstimate(false, -1L, hasTimeBound, 1, filter.limit)
        }
        return QueryCostEstimate(true, plan.totalPostings, hasTimeBound, plan.keys.size, filter.limit)
    }

    // ===== core: clamp → plan → residual → materialize → ranked window =====
    /** The filter's limit, or [defaultLimit] when absent, clamped to `0..maxLimit`. */
    private fun clampLimit(f: Filter, defaultLimit: Int, maxLimit: Int): Int =
        (f.limit ?: defaultLimit).coerceIn(0, maxLimit)

    private fun runFilter(txn: ReadTxn, f: Filter, limit: Int, plans: QueryPlans?): List<Hit> {
        if (limit <= 0 || !f.isSubscribable) return emptyList()
        // Spam is only left out of search results, and only when the filter does not ask for it.
        val sq = searchQueryOrNull(f)
        val excludeSpam = sq != null && !filterIncludesSpam(f)
        val ids = f.ids
        when {
            // `ids` take precedence over search. A search filter with ids is still checked against
            // its terms inside [idsPlan].
            ids != null -> return idsPlan(txn, f, ids, limit, sq, excludeSpam)
            sq != null -> return searchPlan(txn, f, sq, limit, excludeSpam)
        }
        val plan = planFor(txn, f, plans) ?: return timePlan(txn, f, limit) // no index plan: idx_time scan
        return streamPlan(txn, f, plan, limit)
    }

    private fun idsPlan(txn: ReadTxn, f: Filter, ids: List<EventId>, limit: Int, sq: SearchQuery?, excludeSpam: Boolean): List<Hit> {
        val hits = ArrayList<Hit>(minOf(ids.size, limit))
        for (id in distinctIds(ids)) {
            val rec = txn.get(dbs.events, id.bytes) ?: continue
            if (!residualMatches(rec, f, plan = null)) continue
            if (sq != null && !EventRecord.isSearchIndexed(rec)) continue
            if (excludeSpam && recIsSpam(rec)) continue
            val ev = materialize(rec) ?: continue
            if (sq != null && !sq.matches(SearchContent.tokens(ev.kind, ev.content))) continue
            hits.add(Hit(Posting.encode(EventRecord.createdAt(rec), id), ev))
        }
        // Id lookups come back in request order. Sorting by posting before cutting to [limit]
        // keeps the newest events.
        hits.sortWith { a, b -> compareUnsignedBytes(a.posting, b.posting) }
        return if (hits.size <= limit) hits else ArrayList(hits.subList(0, limit))
    }

    private fun searchPlan(txn: ReadTxn, f: Filter, sq: SearchQuery, limit: Int, excludeSpam: Boolean): List<Hit> {
        val out = ArrayList<Hit>(minOf(limit, 64))
        if (sq.exact.isEmpty()) {
            var selected: List<ByteArray>? = null
            var selectedCost = Long.MAX_VALUE
            for (prefix in sq.prefixes) {
                val keys = expandPrefixKeys(txn, prefix)
                if (keys.isEmpty()) {
                    // Every prefix must match, so a prefix that expands to no term means no event
                    // can match.
                    return out
                }
                val cost = keys.sumOf { txn.dupCount(dbs.searchTerm, it) }
                if (cost < selectedCost) {
                    selected = keys
                    selectedCost = cost
                }
            }
            val keys = selected ?: return out
            forEachMergedPosting(txn, dbs.searchTerm, keys, f) { posting ->
                val rec = txn.get(dbs.events, postingIdBytes(posting)) ?: return@forEachMergedPosting true
                if (!residualMatches(rec, f, plan = null)) return@forEachMergedPosting true
                if (excludeSpam && recIsSpam(rec)) return@forEachMergedPosting true
                val ev = materialize(rec) ?: return@forEachMergedPosting true
                // The merged keys come from one prefix only, so the full token match checks the
                // remaining prefixes.
                if (sq.prefixes.isNotEmpty() && !sq.matches(SearchContent.tokens(ev.kind, ev.content))) {
                    return@forEachMergedPosting true
                }
                out.add(Hit(posting, ev))
                // Returning false stops the merge once [limit] hits are collected. Skipped records
                // do not count toward the limit.
                out.size < limit
            }
            return out
        }

        val keys = sq.exact.sorted().map(::searchTermKey)
        val counts = LongArray(keys.size)
        for (i in keys.indices) {
            counts[i] = txn.dupCount(dbs.searchTerm, keys[i])
            // A term with no postings makes the intersection empty.
            if (counts[i] == 0L) return out
        }
        // The rarest term leads, so the fewest candidates are probed against the other terms.
        val order = keys.indices.sortedBy { counts[it] }
        val lead = keys[order[0]]
        val tail = order.drop(1).map { keys[it] }
        val leadStream = DupStream(txn, dbs.searchTerm, lead, f.until?.let { untilPrefix(it) }, f.since)
        leadLoop@ while (true) {
            val candidate = leadStream.current ?: break
            // The lead advances before the probes. `continue@leadLoop` then moves on to the next
            // candidate instead of retrying the same one.
            leadStream.advance()
            for (other in tail) {
                // This returns the first dup of `other` at or after the candidate. Only an exact
                // match means `other` also holds this posting.
                val hit = txn.seekDupAtLeast(dbs.searchTerm, other, candidate)
                if (hit == null || !hit.contentEquals(candidate)) continue@leadLoop
            }
            val rec = txn.get(dbs.events, postingIdBytes(candidate)) ?: continue
            if (!residualMatches(rec, f, plan = null)) continue
            if (excludeSpam && recIsSpam(rec)) continue
            val ev = materialize(rec) ?: continue
            // Exact terms are already guaranteed by the intersection. Only prefixes need the token
            // check.
            if (sq.prefixes.isNotEmpty() && !sq.matches(SearchContent.tokens(ev.kind, ev.content))) continue
            out.add(Hit(candidate, ev))
            if (out.size >= limit) break
        }
        return out
    }

    /** Whether a raw record's pubkey is flagged as spam by the injected [spamOracle]. */
    private fun recIsSpam(rec: ByteArray): Boolean = spamOracle.isSpam(rec.copyOfRange(12, 44))

    private fun streamPlan(txn: ReadTxn, f: Filter, plan: Plan, limit: Int): List<Hit> {
        val out = ArrayList<Hit>(minOf(limit, 64))
        forEachMergedPosting(txn, plan.db, plan.keys, f) { posting ->
            val rec = txn.get(dbs.events, postingIdBytes(posting)) ?: return@forEachMergedPosting true
            if (!residualMatches(rec, f, plan)) return@forEachMergedPosting true
            // An unparseable record is dropped and does not count toward [limit].
            materialize(rec)?.let { out.add(Hit(posting, it)) }
            out.size < limit
        }
        return out
    }

    private fun timePlan(txn: ReadTxn, f: Filter, limit: Int): List<Hit> {
        val out = ArrayList<Hit>(minOf(limit, 64))
        val since = f.since
        // The seek key is the smallest posting at `until`, so postings created exactly at `until`
        // are included and newer ones are skipped.
        txn.forEachFrom(dbs.idxTime, f.until?.let { untilPrefix(it) }) { foreign, _ ->
            // `since` has no key-prefix encoding, so stop once the descending stream crosses the
            // window floor.
            if (since != null && Posting.createdAt(foreign) < since) return@forEachFrom false
            val rec = txn.get(dbs.events, postingIdBytes(foreign)) ?: return@forEachFrom true
            if (!residualMatches(rec, f, plan = null)) return@forEachFrom true
            materialize(rec)?.let { out.add(Hit(foreign, it)) }
            out.size < limit
        }
        return out
    }

    // ===== planner: choose the index Plan (lowest total postings) =====
    private fun choosePlan(txn: ReadTxn, f: Filter): Plan? {
        choosePlanCalls.incrementAndGet()
        var best: Plan? = null
        fun consider(p: Plan) {
            // Strict `<` keeps the first plan on a tie. Tag plans are considered first, so a tag
            // plan wins a tie over the author and kind plans.
            if (best == null || p.totalPostings < best!!.totalPostings) best = p
        }

        // Sorted by tag letter so the chooser's strict-`<` tie-break is deterministic.
        f.tags?.entries?.sortedBy { it.key }?.forEach { (letter, values) ->
            val pkeys = dedupeKeys(values.map { IndexKeys.tag(letter, it) })
            consider(Plan(dbs.idxTag, pkeys, letter, coversAuthors = false, coversKinds = false, totalPostings = totalDupCount(txn, dbs.idxTag, pkeys)))
        }

        val authors = f.authors
        val kinds = f.kinds
        if (authors != null && kinds != null) {
            // This is the cross product of authors and kinds. For example, 3 authors × 2 kinds
            // give 6 keys.
            val pkeys = dedupeKeys(authors.flatMap { a -> kinds.map { k -> IndexKeys.authorKind(a, k) } })
            consider(Plan(dbs.idxAuthorKind, pkeys, null, coversAuthors = true, coversKinds = true, totalPostings = totalDupCount(txn, dbs.idxAuthorKind, pkeys)))
        }
        if (authors != null) {
            val pkeys = dedupeKeys(authors.map { IndexKeys.author(it) })
            consider(Plan(dbs.idxAuthor, pkeys, null, coversAuthors = true, coversKinds = false, totalPostings = totalDupCount(txn, dbs.idxAuthor, pkeys)))
        }
        if (kinds != null) {
            val pkeys = dedupeKeys(kinds.map { IndexKeys.kind(it) })
            consider(Plan(dbs.idxKind, pkeys, null, coversAuthors = false, coversKinds = true, totalPostings = totalDupCount(txn, dbs.idxKind, pkeys)))
        }
        return best
    }

    private fun totalDupCount(txn: ReadTxn, db: StoreDb, keys: List<ByteArray>): Long = keys.sumOf { txn.dupCount(db, it) }

    private fun dedupeKeys(keys: List<ByteArray>): List<ByteArray> {
        if (keys.size <= 1) return keys
        val seen = HashSet<ByteArrayKey>(keys.size * 2)
        val deduped = ArrayList<ByteArray>()
        for (key in keys) if (seen.add(ByteArrayKey(key))) deduped.add(key)
        return deduped
    }

    private fun distinctIds(ids: List<EventId>): List<EventId> {
        if (ids.size <= 1) return ids
        return ids.distinct()
    }

    private inline fun forEachMergedPosting(txn: ReadTxn, db: StoreDb, keys: List<ByteArray>, f: Filter, block: (ByteArray) -> Boolean) {
        val untilKey = f.until?.let { untilPrefix(it) }
        val streams = keys.map { DupStream(txn, db, it, untilKey, f.since) }
        val heap = StreamHeap(streams)
        var prev: ByteArray? = null
        while (!heap.isEmpty()) {
            val idx = heap.popMin()
            val stream = streams[idx]
            // The heap only holds streams with a current posting.
            val posting = stream.current!!
            stream.advance()
            // An exhausted stream leaves the heap for good.
            if (stream.current != null) heap.push(idx)
            // The heap pops postings in ascending order, so copies of one posting from several
            // keys come out adjacent. Comparing with the last emitted posting is enough to drop
            // them.
            if (prev != null && posting.contentEquals(prev)) continue // the same posting from another key
            if (!block(posting)) break
            prev = posting
        }
    }

    /**
     * Walks the postings of a search query. Without exact terms the expansion of the cheapest
     * prefix is merged; otherwise the rarest exact term leads and a posting is kept only when
     * every other exact term also holds it.
     */
    private inline fun forEachSearchPosting(txn: ReadTxn, f: Filter, sq: SearchQuery, block: (ByteArray) -> Boolean) {
        if (sq.exact.isEmpty()) {
            var selected: List<ByteArray>? = null
            var selectedCost = Long.MAX_VALUE
            for (prefix in sq.prefixes) {
                val keys = expandPrefixKeys(txn, prefix)
                // A prefix with no expansion means nothing matches, so the walk ends without
                // visiting any posting.
                if (keys.isEmpty()) return
                val cost = keys.sumOf { txn.dupCount(dbs.searchTerm, it) }
                if (cost < selectedCost) {
                    selected = keys
                    selectedCost = cost
                }
            }
            val keys = selected ?: return
            forEachMergedPosting(txn, dbs.searchTerm, keys, f, block)
            return
        }

        val keys = sq.exact.sorted().map(::searchTermKey)
        val counts = LongArray(keys.size)
        for (i in keys.indices) {
            counts[i] = txn.dupCount(dbs.searchTerm, keys[i])
            if (counts[i] == 0L) return
        }
        val order = keys.indices.sortedBy { counts[it] }
        val lead = keys[order[0]]
        val tail = order.drop(1).map { keys[it] }
        val leadStream = DupStream(txn, dbs.searchTerm, lead, f.until?.let { untilPrefix(it) }, f.since)
        leadLoop@ while (true) {
            val candidate = leadStream.current ?: return
            leadStream.advance()
            for (other in tail) {
                val hit = txn.seekDupAtLeast(dbs.searchTerm, other, candidate)
                if (hit == null || !hit.contentEquals(candidate)) continue@leadLoop
            }
            if (!block(candidate)) return
        }
    }

    private fun expandPrefixKeys(txn: ReadTxn, prefix: String): List<ByteArray> {
        val start = searchTermKey(prefix)
        val out = ArrayList<ByteArray>()
        var cursor: ByteArray = start
        // Expansion stops after MAX_PREFIX_TOKEN_EXPANSION terms. Terms beyond the cap are not
        // merged.
        while (out.size < MAX_PREFIX_TOKEN_EXPANSION) {
            var key: ByteArray? = null
            txn.forEachFrom(dbs.searchTerm, cursor) { foreign, _ ->
                key = foreign
                false
            }
            val found = key ?: break
            // Keys are sorted, so the first key without the prefix ends the expansion.
            if (!hasBytePrefix(found, start)) break
            out.add(found)
            // Appending a zero byte gives the smallest key greater than `found`, so the next seek
            // skips it. For example, "ab" becomes "ab\0".
            cursor = found + byteArrayOf(0)
        }
        return out
    }

    private fun hasBytePrefix(key: ByteArray, prefix: ByteArray): Boolean {
        if (key.size < prefix.size) return false
        for (i in prefix.indices) if (key[i] != prefix[i]) return false
        return true
    }

    // ===== residual predicate (exact filter check against the stored record) =====
    private fun residualMatches(rec: ByteArray, f: Filter, plan: Plan?): Boolean {
        if (isExpiredRecord(rec, nowSeconds())) return false

        val ca = EventRecord.createdAt(rec)
        val since = f.since
        if (since != null && ca < since) return false
        val until = f.until
        if (until != null && ca > until) return false

        // `!= true` also covers a null plan, where nothing is guaranteed.
        if (plan?.coversKinds != true) {
            f.kinds?.let { kinds -> val k = EventRecord.kind(rec); if (kinds.none { it == k }) return false }
        }
        if (plan?.coversAuthors != true) {
            f.authors?.let { authors -> if (authors.none { recPubkeyEquals(rec, it) }) return false }
        }

        f.tags?.forEach { (letter, values) ->
            if (letter == plan?.skipTagLetter) return@forEach // already matched by the plan's idx_tag keys
            if (values.none { EventRecord.hasTagValue(rec, letter, it) }) return false
        }
        f.extTags?.let { missed ->
            val ev = materialize(rec) ?: return false // an unparseable record never matches
            for ((name, values) in missed) if (!hasMatchingTagName(ev.tags, name, values)) return false
        }
        return true
    }

    /** Whether the record is search-indexed and its content tokens match [sq]. */
    private fun searchResidualMatches(rec: ByteArray, sq: SearchQuery): Boolean {
        if (!EventRecord.isSearchIndexed(rec)) return false
        val ev = materialize(rec) ?: return false
        return sq.matches(SearchContent.tokens(ev.kind, ev.content))
    }

    /** Whether [f] constrains anything [plan] does not already guarantee, so each posting's
     *  record has to be read and checked with [residualMatches]. */
    private fun hasRecordResidual(f: Filter, plan: Plan?): Boolean {
        // This list must track what [residualMatches] skips for the plan. If a predicate is
        // missing here, counts include postings that fail it.
        if (f.kinds != null && (plan == null || !plan.coversKinds)) return true
        if (f.authors != null && (plan == null || !plan.coversAuthors)) return true
        if (f.extTags != null) return true
        f.tags?.forEach { (letter, _) ->
            if (letter == plan?.skipTagLetter) return@forEach
            return true
        }
        return false
    }

    // ===== count and posting walks =====
    /** Snapshot count of one filter (no limit, expired records excluded). */
    private fun countOne(txn: ReadTxn, f: Filter, plans: QueryPlans?): Long {
        if (!f.isSubscribable) return 0L

        val sq = searchQueryOrNull(f)
        val ids = f.ids
        var count = 0L
        if (ids != null) {
            for (id in distinctIds(ids)) {
                val rec = txn.get(dbs.events, id.bytes) ?: continue
                if (!residualMatches(rec, f, plan = null)) continue
                if (sq != null && !searchResidualMatches(rec, sq)) continue
                count++
            }
            return count
        }

        if (sq != null) {
            forEachSearchPosting(txn, f, sq) { posting ->
                val rec = txn.get(dbs.events, postingIdBytes(posting))
                if (rec != null && residualMatches(rec, f, plan = null) && (sq.prefixes.isEmpty() || searchResidualMatches(rec, sq))) {
                    count++
                }
                true
            }
            return count
        }

        val plan = planFor(txn, f, plans)
        if (plan == null) {
            val needsRecord = hasRecordResidual(f, plan = null)
            val since = f.since
            txn.forEachFrom(dbs.idxTime, f.until?.let { untilPrefix(it) }) { foreign, _ ->
                if (since != null && Posting.createdAt(foreign) < since) return@forEachFrom false
                if (!needsRecord) {
                    count++
                } else {
                    val rec = txn.get(dbs.events, postingIdBytes(foreign))
                    if (rec != null && residualMatches(rec, f, plan = null)) count++
                }
                true
            }
            return count
        }

        val needsRecord = hasRecordResidual(f, plan)
        // A single key with nothing left to check: its dup count is the answer.
        if (!needsRecord && plan.keys.size == 1 && !f.hasTimeBound) {
            return txn.dupCount(plan.db, plan.keys[0])
        }
        forEachMergedPosting(txn, plan.db, plan.keys, f) { posting ->
            if (!needsRecord) {
                count++
            } else {
                val rec = txn.get(dbs.events, postingIdBytes(posting))
                if (rec != null && residualMatches(rec, f, plan)) count++
            }
            true
        }
        return count
    }

    /** Adds every posting matching [f] to [seen]. */
    private fun collectPostings(txn: ReadTxn, f: Filter, seen: HashSet<ByteArrayKey>, plans: QueryPlans?) {
        forEachFilterPosting(txn, f, plans) { posting ->
            seen.add(ByteArrayKey(posting))
            true
        }
    }

    private fun forEachFilterPosting(txn: ReadTxn, f: Filter, plans: QueryPlans?, block: (ByteArray) -> Boolean) {
        if (!f.isSubscribable) return

        val sq = searchQueryOrNull(f)
        val ids = f.ids
        if (ids != null) {
            for (id in distinctIds(ids)) {
                val rec = txn.get(dbs.events, id.bytes) ?: continue
                if (!residualMatches(rec, f, plan = null)) continue
                if (sq != null && !searchResidualMatches(rec, sq)) continue
                // Id matches are turned into the same `t_desc ++ id` posting as the index walks,
                // so overlapping filters deduplicate in `seen`.
                if (!block(Posting.encode(EventRecord.createdAt(rec), id))) return
            }
            return
        }

        if (sq != null) {
            forEachSearchPosting(txn, f, sq) { posting ->
                val rec = txn.get(dbs.events, postingIdBytes(posting))
                if (rec != null && residualMatches(rec, f, plan = null) && (sq.prefixes.isEmpty() || searchResidualMatches(rec, sq))) {
                    block(posting)
                } else {
                    true
                }
            }
            return
        }

        val plan = planFor(txn, f, plans) ?: run {
            val needsRecord = hasRecordResidual(f, plan = null)
            val since = f.since
            txn.forEachFrom(dbs.idxTime, f.until?.let { untilPrefix(it) }) { foreign, _ ->
                if (since != null && Posting.createdAt(foreign) < since) return@forEachFrom false
                if (!needsRecord) {
                    block(foreign)
                } else {
                    val rec = txn.get(dbs.events, postingIdBytes(foreign)) ?: return@forEachFrom true
                    if (!residualMatches(rec, f, plan = null)) return@forEachFrom true
                    block(foreign)
                }
            }
            return
        }
        val needsRecord = hasRecordResidual(f, plan)
        forEachMergedPosting(txn, plan.db, plan.keys, f) { posting ->
            if (!needsRecord) {
                // The block's return value is passed through, so a false still stops the walk.
                return@forEachMergedPosting block(posting)
            }
            val rec = txn.get(dbs.events, postingIdBytes(posting)) ?: return@forEachMergedPosting true
            if (residualMatches(rec, f, plan)) block(posting) else true
        }
    }

    // ===== PostingsQuery =====
    override fun postings(filter: Filter, maxItems: Int): PostingsResult = postings(filter, maxItems, null)

    override fun postings(filter: Filter, maxItems: Int, plans: QueryPlans?): PostingsResult {
        require(maxItems >= 0) { "maxItems must be non-negative" }
        return read { txn ->
            val collected = ArrayList<ByteArray>()
            var tooBig = false
            forEachFilterPosting(txn, filter, plans) { posting ->
                if (collected.size >= maxItems) {
                    tooBig = true
                    false
                } else {
                    collected.add(posting)
                    true
                }
            }
            if (tooBig) return@read PostingsResult.TooBig
            // The id walk yields postings in request order, so the result is always sorted here.
            collected.sortWith(::compareUnsignedBytes)
            // One SYNC_RECORD_SIZE-byte record per posting, in posting order.
            val out = ByteArray(collected.size * SYNC_RECORD_SIZE)
            for ((i, posting) in collected.withIndex()) posting.copyInto(out, i * SYNC_RECORD_SIZE)
            PostingsResult.Ok(out)
        }
    }

    /**
     * The `until` seek key: the big-endian inverted `until` timestamp followed by 32 zero bytes,
     * i.e. the smallest posting created at `until`.
     */
    private fun untilPrefix(until: Long): ByteArray {
        // 8 bytes of inverted timestamp and 32 zero id bytes make 40, the posting length.
        val prefix = ByteArray(40)
        putU64(prefix, 0, Posting.invTs(until.toULong()))
        return prefix
    }

    /** The 32-byte event id of a posting (after its 8-byte timestamp). */
    private fun postingIdBytes(posting: ByteArray): ByteArray = posting.copyOfRange(8, 40)

    private fun recPubkeyEquals(rec: ByteArray, pk: PubKey): Boolean {
        val bytes = pk.bytes
        // The pubkey occupies record bytes 12..43, the same range [recIsSpam] copies.
        for (i in 0 until 32) if (rec[i + 12] != bytes[i]) return false
        return true
    }

    /** Parses a record's stored JSON into an [Event]; a record that fails to parse gives null. */
    private fun materialize(rec: ByteArray): Event? = when (val r = EventCodec.parseStored(EventRecord.json(rec))) {
        is ParseResult.Ok -> r.event
        else -> null
    }

    /** Exact `id` fetch: null if absent or expired. */
    override fun getById(id: EventId): Event? = read { txn ->
        val rec = txn.get(dbs.events, id.bytes) ?: return@read null
        // An expired record is treated as absent even though it is still stored.
        if (isExpiredRecord(rec, nowSeconds())) return@read null
        materialize(rec)
    }

    /** Estimates one filter's cost in its own read transaction; see [estimateIn]. */
    override fun estimate(filter: Filter): QueryCostEstimate = read { txn ->
        estimateIn(txn, filter, carry = null)
    }


    /** Lazy cursor over one index key's dup postings, starting at the `until` seek key and ending
     *  once postings are older than `since`. */
    private class DupStream(txn: ReadTxn, db: StoreDb, private val key: ByteArray, untilPrefix: ByteArray?, private val since: Long?) {
        private val txn: ReadTxn = txn
        private val db: StoreDb = db
        var current: ByteArray? = null
            private set
        init {
            // Without `until`, the stream starts at the key's newest dup.
            current = bounded(if (untilPrefix == null) txn.firstDup(db, key) else txn.seekDupAtLeast(db, key, untilPrefix))
        }
        /**
         * Once exhausted, the stream stays null.
         */
        fun advance() { val cur = current; current = bounded(if (cur == null) null else txn.nextDup(db, key, cur)) }
        /**
         * `since` is inclusive. Dups run newest first, so the first posting older than `since`
         * ends the stream.
         */
        private fun bounded(p: ByteArray?): ByteArray? = if (p == null || (since != null && Posting.createdAt(p) < since)) null else p
    }

    /** Min-heap of stream indexes, ordered by each stream's current posting. */
    private class StreamHeap(private val streams: List<DupStream>) {
        private val heap = IntArray(streams.size)
        private var n = 0
        init { for (i in streams.indices) if (streams[i].current != null) push(i) }
        fun isEmpty(): Boolean = n == 0
        fun push(v: Int) {
            heap[n++] = v
            var i = n - 1
            // Sift up: move the new index up while its posting sorts before its parent's.
            while (i > 0) { val p = (i - 1) / 2; if (less(heap[i], heap[p])) { swap(i, p); i = p } else break }
        }
        fun popMin(): Int {
            // Callers only pop after checking [isEmpty], so `heap[0]` is always a live entry.
            val top = heap[0]; n--; heap[0] = heap[n]; var i = 0
            while (true) { val l = 2 * i + 1; if (l >= n) break; var s = l; val r = l + 1; if (r < n && less(heap[r], heap[l])) s = r; if (less(heap[s], heap[i])) { swap(s, i); i = s } else break }
            return top
        }
        /**
         * Equal postings compare as 0, and either stream may pop first; the merge drops the copy.
         */
        private fun less(a: Int, b: Int): Boolean = compareUnsignedBytes(streams[a].current!!, streams[b].current!!) < 0
        private fun swap(a: Int, b: Int) { val t = heap[a]; heap[a] = heap[b]; heap[b] = t }
    }

    private class Hit(val posting: ByteArray, val event: Event)

    /** A planned index scan: its [keys] (each one `idx_*` key whose dups are postings) over
     *  [db]; [skipTagLetter] is the tag whose values the keys already match, so the residual
     *  checks only the other tags; [coversAuthors]/[coversKinds] mark which predicates the keys
     *  already guarantee; [totalPostings] is the candidate cost the planner minimized. */
    internal class Plan(
        val db: StoreDb,
        val keys: List<ByteArray>,
        val skipTagLetter: Char?,
        val coversAuthors: Boolean,
        val coversKinds: Boolean,
        val totalPostings: Long,
    )

    /**
     * SYNC_RECORD_SIZE must equal the posting length: 8 timestamp bytes and a 32-byte id.
     */
    private companion object {
        /** Cap on the number of index terms a search prefix expands to. */
        const val MAX_PREFIX_TOKEN_EXPANSION = 1024

        /** Bytes per record in a postings result. */
        const val SYNC_RECORD_SIZE = 40
    }
}
