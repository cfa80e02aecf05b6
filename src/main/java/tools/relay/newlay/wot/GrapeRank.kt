package tools.relay.newlay.wot

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * The GrapeRank computation: for one observer, a personalized trust score for
 * every observee transitively within a hop limit of the observer, from follow,
 * mute, and report edges. The score is the rating weighted by each rater's
 * confidence and own score, attenuated hop by hop and gated by the cumulative
 * confidence — so it is high only for users with many strong raters between
 * themselves and the observer.
 *
 * Pure computation over [StoreEnv] snapshots plus one small persisted-results
 * surface ([writeResult], [computeAndStore], [loadScore], [loadScores],
 * [loadMeta], [summary]) — the compute is all RAM (a neighborhood adjacency +
 * per-iteration arrays).
 */
object GrapeRank {
  const val DEFAULT_MAX_HOPS: Int = 8

  const val DEFAULT_MAX_USERS: Int = 50_000

  /**
   * Compute the scores for every user reachable from [observer] within
   * [maxHops] follow-hops (0 = just the observer). The neighborhood BFS is a
   * per-pubkey walk (`DUP_SORT` follows rows, fixed 32-byte binary); when it
   * would touch more than [maxUsers] users, expansion stops once [maxUsers] are
   * reached and the iteration only ever rates those reachable.
   */
  fun compute(
    env: StoreEnv,
    dbs: WotDatabases,
    observer: PubKey,
    params: GrapeRankParams = GrapeRankParams(),
    maxHops: Int = DEFAULT_MAX_HOPS,
    maxUsers: Int = DEFAULT_MAX_USERS,
  ): GrapeRankResult =
    env.read { txn ->
      val inN =
        bfs(observer, maxHops, maxUsers) { p, visit ->
          txn.forEachDup(dbs.followOut, p.bytes) { f ->
            if (f.size == 32) visit(PubKey(f))
            true
          }
        }
      // Natural order gives stable indices for every user in the neighborhood.
      val order = inN.sortedWith(naturalOrder())
      val index = HashMap<PubKey, Int>(order.size * 2).apply { order.forEachIndexed { i, pk -> put(pk, i) } }
      // bfs always adds the observer, so this lookup can't fail.
      val observerIdx = index.getValue(observer)
      val inputs = Array(order.size) { InputBuilder() }
      // Follows: iterate followerIn(X) and keep in-set raters, so each user's
      // follow block is one ordered adjacency read.
      order.forEachIndexed { xIdx, x ->
        val b = inputs[xIdx]
        txn.forEachDup(dbs.followIn, x.bytes) { t ->
          if (t.size == 32) {
            // Raters outside the neighborhood are dropped because they have no index or score.
            index[PubKey(t)]?.let { rIdx ->
              b.add(rIdx, params.followRating, if (rIdx == observerIdx) params.followConfidenceOfObserver else params.followConfidence)
            }
          }
          true
        }
      }
      // Mutes / reports.
      order.forEachIndexed { i, x -> collectIncomingOf(txn, dbs.muteIn, x, index, inputs[i], params.muteRating, params.muteConfidence) }
      // Mutes and reports are appended after follows, which fixes each user's input order and so
      // the order of the floating-point sums.
      order.forEachIndexed { i, x -> collectIncomingOf(txn, dbs.reportIn, x, index, inputs[i], params.reportRating, params.reportConfidence) }
      iterate(observer, order, observerIdx, inputs, params)
    }

  /** Invoke [add] with the index of every in-set follower of [target]. */
  private fun collectIncoming(txn: ReadTxn, dbs: WotDatabases, target: PubKey, index: Map<PubKey, Int>, add: (Int) -> Unit) {
    txn.forEachDup(dbs.followIn, target.bytes) { f ->
      if (f.size == 32) index[PubKey(f)]?.let(add)
      true
    }
  }

  /** Collect inputs from an arbitrary [StoreDb] (mutes/reports) into an [InputBuilder]. */
  private fun collectIncomingOf(
    txn: ReadTxn,
    db: StoreDb,
    target: PubKey,
    index: Map<PubKey, Int>,
    into: InputBuilder,
    rating: Double,
    confidence: Double,
  ) {
    txn.forEachDup(db, target.bytes) { r ->
      if (r.size == 32) index[PubKey(r)]?.let { into.add(it, rating, confidence) }
      true
    }
  }

  /**
   * Compute the scores with no database — from raw edge sets (tests, and any
   * caller that already assembled its graph). [follows]/[mutes]/[reports] are
   * the observer-ball edges; the neighborhood expands through follows only.
   * Edges touching a non-neighborhood pubkey are ignored; duplicate
   * (rater, target) pairs count once.
   */
  fun computeFromEdges(
    observer: PubKey,
    follows: List<WotEdge>,
    mutes: List<WotEdge> = emptyList(),
    reports: List<WotEdge> = emptyList(),
    params: GrapeRankParams = GrapeRankParams(),
    maxHops: Int = DEFAULT_MAX_HOPS,
    maxUsers: Int = DEFAULT_MAX_USERS,
  ): GrapeRankResult {
    val followsOfRater = HashMap<PubKey, MutableList<PubKey>>()
    for (e in follows) followsOfRater.getOrPut(e.rater) { ArrayList() }.add(e.target)
    // Sorting puts duplicate targets next to each other so the BFS below can skip them.
    followsOfRater.values.forEach { it.sortWith(naturalOrder()) }
    val inN =
      bfs(observer, maxHops, maxUsers) { p, visit ->
        // Sorted lists: skip repeated targets.
        var prev: PubKey? = null
        for (q in followsOfRater[p] ?: emptyList()) {
          if (q != prev) visit(q)
          prev = q
        }
      }
    val order = inN.sortedWith(naturalOrder())
    val index = HashMap<PubKey, Int>(order.size * 2).apply { order.forEachIndexed { i, pk -> put(pk, i) } }
    val observerIdx = index.getValue(observer)
    val inputs = Array(order.size) { InputBuilder() }
    fun addAll(edges: List<WotEdge>, rating: Double, conf: (Int) -> Double) {
      edges
        .mapNotNull { e -> val t = index[e.target] ?: return@mapNotNull null; val r = index[e.rater] ?: return@mapNotNull null; t to r }
        .distinct()
        .sortedWith(compareBy({ it.first }, { it.second }))
        .forEach { (t, src) -> inputs[t].add(src, rating, conf(src)) }
    }
    // The observer's own follows use their own confidence.
    addAll(follows, params.followRating) { src -> if (src == observerIdx) params.followConfidenceOfObserver else params.followConfidence }
    addAll(mutes, params.muteRating) { params.muteConfidence }
    addAll(reports, params.reportRating) { params.reportConfidence }
    return iterate(observer, order, observerIdx, inputs, params)
  }

  /**
   * BFS over [neighbors] from [observer]: the visited set, expanding breadth-
   * first but stopping entirely once [maxUsers] are visited, even mid-layer.
   */
  private inline fun bfs(
    observer: PubKey,
    maxHops: Int,
    maxUsers: Int,
    neighbors: (PubKey, (PubKey) -> Unit) -> Unit,
  ): HashSet<PubKey> {
    require(maxHops >= 0) { "maxHops must be >= 0" }
    require(maxUsers >= 1) { "maxUsers must be >= 1" }
    val visited = HashSet<PubKey>()
    visited.add(observer)
    var frontier = ArrayList<PubKey>()
    frontier.add(observer)
    var depth = 0
    // With maxHops = 0 the loop never runs and only the observer is returned.
    while (frontier.isNotEmpty() && depth < maxHops && visited.size < maxUsers) {
      val next = ArrayList<PubKey>()
      for (p in frontier) {
        neighbors(p) { q ->
          if (visited.size < maxUsers && visited.add(q)) next.add(q)
        }
        // This stops the current layer; the loop condition then ends the whole walk.
        if (visited.size >= maxUsers) break
      }
      frontier = next
      depth++
    }
    return visited
  }

  /**
   * Iterate the update to a fixed point. With w_r = c_r·attenuation·map_o[r]:
   * rating[x] = Σ_r w_r·ŝ_r / Σ_r w_r, conf[x] = 1 − e^(Σ_r w_r·ln(rigor)) and
   * map_o[x] = max(conf[x]·rating[x], 0). Updated in place in [order] (later
   * users see this round's values), observer pinned at 1/1, summed
   * sequentially so the result is bit-deterministic.
   */
  private fun iterate(
    observer: PubKey,
    order: List<PubKey>,
    observerIdx: Int,
    inputs: Array<InputBuilder>,
    params: GrapeRankParams,
  ): GrapeRankResult {
    val n = order.size
    val mapO = DoubleArray(n)
    val conf = DoubleArray(n)
    val ratingO = DoubleArray(n)
    val confPairSum = DoubleArray(n)
    mapO[observerIdx] = 1.0
    conf[observerIdx] = 1.0
    ratingO[observerIdx] = 1.0
    // The observer's confidence sum is infinite so that 1 − e^(−∞·k) gives exactly the pinned
    // confidence of 1.
    confPairSum[observerIdx] = Double.POSITIVE_INFINITY
    // For rigor in (0,1) k is positive, so conf = 1 − rigor^confSum; with rigor 0.5 and confSum 2,
    // conf = 1 − 0.25 = 0.75.
    val k = -ln(params.rigor)
    val attenuationFactor = params.attenuationFactor
    var rounds = 0
    var converged = false
    // If maxIterations runs out first, converged stays false and the last round's values are
    // reported.
    while (rounds < params.maxIterations) {
      var roundConverged = true
      for (i in 0 until n) {
        if (i == observerIdx) continue
        val b = inputs[i]
        var confSum = 0.0
        var weightedRating = 0.0
        for (j in 0 until b.size) {
          // mapO is read in place, so raters earlier in order contribute this round's score and
          // later ones last round's; everyone but the observer starts at 0.
          val pair = b.conf[j] * mapO[b.rater[j]] * attenuationFactor
          confSum += pair
          weightedRating += pair * b.rating[j]
        }
        // With no weighted raters the rating is 0, which avoids a 0/0 NaN.
        ratingO[i] = if (confSum == 0.0) 0.0 else weightedRating / confSum
        confPairSum[i] = confSum
        conf[i] = 1.0 - exp(-confSum * k)
        // Mute and report ratings can push the product negative; the clamp at 0 means a distrusted
        // user carries no weight as a rater rather than a negative weight.
        val nextMap = max(conf[i] * ratingO[i], 0.0)
        // A round converges only if no non-observer score moved more than the threshold, so the
        // confirming round is counted in rounds.
        if (abs(nextMap - mapO[i]) > params.convergenceThreshold) roundConverged = false
        mapO[i] = nextMap
      }
      rounds++
      if (roundConverged) {
        converged = true
        break
      }
    }
    val scorecards = ArrayList<Scorecard>(n)
    for (i in 0 until n) {
      scorecards += Scorecard(observer, order[i], mapO[i], ratingO[i], conf[i], confPairSum[i])
    }
    return GrapeRankResult(observer, scorecards, rounds, converged)
  }

  /**
   * Write [result] under its observer: drop the observer's previous score rows
   * (observees no longer in the neighborhood), upsert the rest, replace the
   * meta row. One write transaction — meant to run inside `store.execute {}`.
   */
  fun writeResult(
    txn: WriteTxn,
    dbs: WotDatabases,
    result: GrapeRankResult,
    nowSeconds: Long,
  ) {
    val obs = result.observer.bytes
    val keep = HashSet<PubKey>(result.scorecards.size * 2)
    for (sc in result.scorecards) keep.add(sc.observee)
    val stale = ArrayList<ByteArray>()
    // Score keys are observer (32 bytes) plus observee (32 bytes); the scan stops at the first key
    // without this observer's prefix.
    txn.forEachFrom(dbs.scores, obs) { k, _ ->
      if (k.size != 64 || !k.hasPrefix(obs)) return@forEachFrom false
      if (PubKey(k.copyOfRange(32, 64)) !in keep) stale += k
      true
    }
    // Stale keys are gathered first and deleted after the scan ends, never during the cursor walk.
    for (k in stale) txn.delete(dbs.scores, k)
    for (sc in result.scorecards) {
      txn.put(dbs.scores, WotScores.scoreKey(result.observer, sc.observee), WotScores.encodeScore(sc))
    }
    // The meta row is written in the same transaction as the scores, so readers see both or
    // neither.
    txn.put(dbs.meta, obs, WotScores.encodeMeta(WotMeta(result.rounds, nowSeconds, result.userCount)))
  }

  /**
   * Compute and persist in one call: computes from a read snapshot, then
   * writes the result in a single write transaction via [store]. A failed
   * persist transaction is rethrown as its cause.
   */
  suspend fun computeAndStore(
    store: Store,
    dbs: WotDatabases,
    observer: PubKey,
    nowSeconds: Long,
    params: GrapeRankParams = GrapeRankParams(),
    maxHops: Int = DEFAULT_MAX_HOPS,
    maxUsers: Int = DEFAULT_MAX_USERS,
  ): GrapeRankResult {
    val result = compute(store.env, dbs, observer, params, maxHops, maxUsers)
    val written = store.execute { txn -> writeResult(txn, dbs, result, nowSeconds) }
    // The result is returned only after it has been persisted.
    if (written is WriteResult.Failed) throw written.cause
    return result
  }

  /** One persisted score row, or null when [observee] never got a score under [observer]. */
  fun loadScore(
    env: StoreEnv,
    dbs: WotDatabases,
    observer: PubKey,
    observee: PubKey,
  ): Scorecard? =
    env.read { txn ->
      txn.get(dbs.scores, WotScores.scoreKey(observer, observee))
        ?.let { WotScores.decodeScore(observer, observee, it) }
    }

  /** The meta row for [observer], or null if it was never computed. */
  fun loadMeta(
    env: StoreEnv,
    dbs: WotDatabases,
    observer: PubKey,
  ): WotMeta? = env.read { txn -> txn.get(dbs.meta, observer.bytes)?.let { WotScores.decodeMeta(it) } }

  /**
   * One observer's persisted results, summarized (no row list): the meta row
   * plus the count of scored users at or above [cutoff]. An empty summary
   * means no readable meta row exists for [observer].
   */
  fun summary(
    env: StoreEnv,
    dbs: WotDatabases,
    observer: PubKey,
    cutoff: Double,
  ): WotSummary =
    env.read { txn ->
      val meta =
        txn.get(dbs.meta, observer.bytes)?.let { WotScores.decodeMeta(it) }
          ?: return@read WotSummary(false, null, null, 0, 0)
      var scored = 0
      val obs = observer.bytes
      txn.forEachFrom(dbs.scores, obs) { k, v ->
        if (k.size != 64 || !k.hasPrefix(obs)) return@forEachFrom false
        // Only 32-byte values are counted; the score is the f64 at offset 0 and the cutoff is
        // inclusive.
        if (v.size == 32 && getF64(v, 0) >= cutoff) scored++
        true
      }
      WotSummary(true, meta.updatedAtSeconds, meta.rounds, meta.userCount, scored)
    }

  /** Every persisted score for [observer], ascending by observee. */
  fun loadScores(
    env: StoreEnv,
    dbs: WotDatabases,
    observer: PubKey,
  ): List<Scorecard> =
    env.read { txn ->
      val out = ArrayList<Scorecard>()
      txn.forEachFrom(dbs.scores, observer.bytes) { k, v ->
        if (k.size != 64 || !k.hasPrefix(observer.bytes)) return@forEachFrom false
        out += WotScores.decodeScore(observer, PubKey(k.copyOfRange(32, 64)), v)
        true
      }
      out
    }

  /**
   * This assumes the receiver is at least as long as the prefix; callers check for 64-byte keys
   * first.
   */
  private fun ByteArray.hasPrefix(prefix: ByteArray): Boolean {
    for (i in prefix.indices) if (this[i] != prefix[i]) return false
    return true
  }
}
