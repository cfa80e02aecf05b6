package tools.relay.newlay.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.store.EventQuery

/**
 * Channel window reads: top-level paging, the auxiliary closure, thread
 * aggregates and signed overlays. Pure store-level logic; all access
 * control is delegated to `canSee`.
 */
internal object ChannelWindow {
  // Top-level messages in a channel window.
  const val DEFAULT_LIMIT = 50
  const val MAX_LIMIT = 200

  // Batch size of the cursor-forward scan in [selectRows].
  const val SCAN_BATCH = 1000

  // Descendant cap for [threadStats].
  const val SUMMARY_TRAVERSAL_CAP = 500

  // Reply page limits and descendant cap for [threadReplies].
  const val THREAD_DEFAULT_LIMIT = 100
  const val THREAD_MAX_LIMIT = 500
  const val THREAD_TRAVERSAL_CAP = 2000

  // Auxiliary fetch budget per pass in [appendAuxClosure].
  const val AUX_HOP_CAP = 1000

  /** Auxiliary kinds fetched in the first pass of [appendAuxClosure]. */
  val AUX_KINDS = listOf(5, 7, 9005, 40003)

  /** Deletion kinds fetched in the second pass of [appendAuxClosure],
   * referencing the events found in the first pass. */
  val AUX_DELETE_KINDS = listOf(5, 9005)

  // Kinds carrying an `e` ref that are not replies; descendant traversal
  // skips them and they never seed further hops.
  val NON_REPLY_KINDS = setOf(5, 7, 9005, 40003)

  /** True when the event has no `e` ref tag. */
  fun isTopLevel(event: Event): Boolean =
    event.tags.none { it.size >= 2 && it[0] == "e" }

  /** Strict `(created_at, id)` ordering predicate: true iff [event] sorts
   * after [cursor] in newest-first order. */
  fun afterCursor(event: Event, cursor: WindowCursor): Boolean =
    event.createdAt < cursor.createdAt ||
      (event.createdAt == cursor.createdAt && event.id.hex > cursor.idHex)

  class Page(
    val rows: List<Event>,
    val hasMore: Boolean,
    val nextCursor: WindowCursor?,
  )

  /**
   * Cursor-forward top-level scan: fetches the channel in batches of
   * [SCAN_BATCH] ([EventQuery.query]), keeping rows that are top-level and
   * pass [canSee], until [budget] rows are gathered or history ends. The scan
   * continues past batches that yield no kept rows.
   */
  fun selectRows(
    query: EventQuery,
    kinds: List<Int>?,
    channel: String,
    cursor: WindowCursor?,
    budget: Int,
    canSee: (Event) -> Boolean,
  ): List<Event> {
    val out = ArrayList<Event>(budget)
    // A zero or negative budget returns the empty list without touching the store, so page() with
    // a limit of -1 yields an empty page.
    if (budget <= 0) return out
    var until = cursor?.createdAt
    var lastScanned = cursor
    batches@ while (true) {
      val batch = query.query(
        listOf(Filter(kinds = kinds, tags = mapOf('h' to listOf(channel)), until = until, limit = SCAN_BATCH)),
        defaultLimit = SCAN_BATCH, maxLimit = SCAN_BATCH,
      )
      // Stays false when every row in a full batch was at or before the cursor, which happens when
      // more than SCAN_BATCH rows share one created_at; the loop then stops rather than re-reading
      // the same batch.
      var progressed = false
      for (event in batch) {
        // Cursor-forward: only rows older (by (created_at,id)) than the last scanned.
        if (lastScanned != null) {
          if (!afterCursor(event, lastScanned)) continue
        }
        progressed = true
        // Every scanned row advances the cursor, including replies and rows hidden by canSee, so
        // later batches never revisit them.
        lastScanned = WindowCursor(event.createdAt, event.id.hex)
        if (!isTopLevel(event)) continue
        if (!canSee(event)) continue
        out.add(event)
        if (out.size == budget) break@batches
      }
      // A short batch is the final one: history for this tuple is exhausted.
      if (batch.size < SCAN_BATCH) break
      if (!progressed) break // cursor could not advance; avoid an infinite loop
      // The next query is bounded by created_at only; rows sharing that second come back again and
      // are dropped by the afterCursor check above.
      until = lastScanned?.createdAt
    }
    return out
  }

  /** Builds one newest-first page using cursor-forward top-level mechanics (see [selectRows]). */
  fun page(
    query: EventQuery,
    kinds: List<Int>?,
    channel: String,
    cursor: WindowCursor?,
    limit: Int,
    canSee: (Event) -> Boolean,
  ): Page {
    // One extra row is requested purely to learn whether more exist; with limit 50, getting 51
    // rows means hasMore is true and only 50 are returned.
    val rows = selectRows(query, kinds, channel, cursor, limit + 1, canSee)
    val hasMore = rows.size > limit
    val page = if (hasMore) rows.subList(0, limit) else rows
    val next = if (hasMore && page.isNotEmpty()) {
      val last = page.last()
      // The cursor is the last row kept, not the probe row, so the next page starts with the 51st
      // row.
      WindowCursor(last.createdAt, last.id.hex)
    } else null
    return Page(page, hasMore, next)
  }

  /**
   * Appends auxiliary events referencing the seed rows to [out] in two
   * passes: [AUX_KINDS] referencing the rows, then [AUX_DELETE_KINDS]
   * referencing the events found in the first pass. [AUX_HOP_CAP] bounds
   * each pass. Only events passing [canSee] are included; events already
   * seen are skipped.
   */
  fun appendAuxClosure(
    query: EventQuery,
    rows: List<Event>,
    canSee: (Event) -> Boolean,
    out: MutableList<Event>,
  ) {
    // Seeds count as seen so an auxiliary event that is itself a seed row is never appended twice.
    val seen = rows.mapTo(HashSet()) { it.id }
    var frontier = rows.map { it.id.hex }
    // Pass A: auxiliary kinds referencing the window seeds.
    // Pass B: deletions referencing the pass-A events.
    for (kinds in listOf(AUX_KINDS, AUX_DELETE_KINDS)) {
      if (frontier.isEmpty()) break
      val found = query.query(
        listOf(Filter(kinds = kinds, tags = mapOf('e' to frontier), limit = AUX_HOP_CAP)),
        defaultLimit = AUX_HOP_CAP, maxLimit = AUX_HOP_CAP,
      )
      val next = ArrayList<String>()
      for (event in found) {
        // The id is recorded before the visibility check, so an event canSee rejects is not
        // re-checked if it appears again.
        if (!seen.add(event.id)) continue
        if (!canSee(event)) continue
        next.add(event.id.hex)
        out.add(event)
      }
      // Only visible events found in pass A become pass B's frontier; hidden ones never pull in
      // their deletions.
      frontier = next
    }
  }

  // Descendant aggregates [stats + replies].

  /** Aggregates for one root; null when nothing valid references it.
   * `reply_count` counts DIRECT replies (`e` === root) among the collected
   * descendants; `participants` holds the 10 pubkeys with the most recent posts. */
  fun threadStats(
    query: EventQuery,
    rootIdHex: String,
    canSee: (Event) -> Boolean,
  ): ThreadStats? {
    val descendants = collectDescendants(
      query, rootIdHex, maxDepth = Int.MAX_VALUE, cap = SUMMARY_TRAVERSAL_CAP, canSee = canSee,
    )
    if (descendants.isEmpty()) return null
    var direct = 0
    // A descendant counts as direct when any of its `e` tags names the root, even if other `e`
    // tags name deeper events.
    for ((e, _) in descendants) {
      for (t in e.tags) if (t.size >= 2 && t[0] == "e" && t[1] == rootIdHex) { direct++; break }
    }
    // Never throws here: descendants is non-empty after the null check above.
    val last = descendants.maxOf { it.first.createdAt }
    // Latest post per pubkey, ranked newest-first (ties by pubkey), top 10.
    val latest = LinkedHashMap<String, Long>()
    for ((e, _) in descendants) {
      val key = e.pubkey.hex
      val seenAt = latest[key]
      // Keeps the newest created_at per pubkey; earlier posts by the same author do not change the
      // ranking.
      if (seenAt == null || e.createdAt > seenAt) latest[key] = e.createdAt
    }
    val participants = latest.entries
      .sortedWith(compareByDescending<Map.Entry<String, Long>> { it.value }.thenBy { it.key })
      .take(10)
      .map { it.key }
    return ThreadStats(direct, descendants.size, last, participants)
  }

  class ThreadStats(
    val replyCount: Int,
    val descendantCount: Int,
    val lastReplyAt: Long?,
    val participants: List<String>,
  )

  /** Replies in reply-tree order (created_at ASC, id ASC), keeping only
   * those after the (cursorSecs, cursorIdHex) cursor. */
  fun threadReplies(
    query: EventQuery,
    rootIdHex: String,
    depthLimit: Int,
    limit: Int,
    cursorSecs: Long?,
    cursorIdHex: String?,
    canSee: (Event) -> Boolean,
  ): List<Event> {
    /**
     * A zero depth or limit returns nothing without querying the store.
     */
    if (limit <= 0 || depthLimit <= 0) return emptyList()
    return collectDescendants(
      query, rootIdHex, maxDepth = depthLimit, cap = THREAD_TRAVERSAL_CAP, canSee = canSee,
    )
      .asSequence()
      .map { it.first }
      .filter { e ->
        cursorSecs == null ||
          e.createdAt > cursorSecs ||
          (cursorIdHex != null && e.createdAt == cursorSecs && e.id.hex.compareTo(cursorIdHex) > 0)
      }
      .sortedWith(compareBy<Event> { it.createdAt }.thenBy { it.id.hex })
      .take(limit)
      .toList()
  }

  /**
   * Bounded BFS over descendants referencing [rootIdHex] through `e` tags,
   * one wave per hop, up to [maxDepth] hops and [cap] events. Events of
   * [NON_REPLY_KINDS] are skipped and never seed further hops; only events
   * passing [canSee] are collected. Returns each event with its hop depth.
   */
  private fun collectDescendants(
    query: EventQuery,
    rootIdHex: String,
    maxDepth: Int,
    cap: Int,
    canSee: (Event) -> Boolean,
  ): List<Pair<Event, Int>> {
    val collected = ArrayList<Pair<Event, Int>>()
    val seen = HashSet<String>()
    // The root is marked seen so an event that references itself or loops back to the root is not
    // collected.
    seen.add(rootIdHex)
    var parents = listOf(rootIdHex)
    var hop = 1
    while (parents.isNotEmpty() && hop <= maxDepth && collected.size < cap) {
      val children = query.query(
        listOf(Filter(tags = mapOf('e' to parents), limit = cap)),
        defaultLimit = cap, maxLimit = cap,
      )
      val next = ArrayList<String>()
      for (child in children) {
        // Checked before the seen set, so a non-reply kind is never recorded and is skipped again
        // on every wave that returns it.
        if (child.kind in NON_REPLY_KINDS) continue // ends the branch
        if (child.id.hex in seen) continue
        if (!canSee(child)) continue // invisible children are not collected
        seen.add(child.id.hex)
        collected.add(child to hop)
        next.add(child.id.hex)
        // Stops mid-wave at the cap; the remaining children of this wave are dropped and, since
        // the loop condition then fails, no further hops run.
        if (collected.size >= cap) break
      }
      parents = next
      hop++
    }
    return collected
  }

  /** 39005 thread summary overlay; tags [e, d, h]. */
  fun threadSummaryOverlay(
    identity: RelayIdentity, nowSecs: Long, channel: String, rootIdHex: String, stats: ThreadStats,
  ): Event {
    val tags = listOf(listOf("e", rootIdHex), listOf("d", rootIdHex), listOf("h", channel))
    val body = buildJsonObject {
      put("reply_count", stats.replyCount)
      put("descendant_count", stats.descendantCount)
      if (stats.lastReplyAt != null) put("last_reply_at", stats.lastReplyAt)
      else put("last_reply_at", JsonNull)
      put("participants", JsonArray(stats.participants.map { JsonPrimitive(it) }))
    }.toString()
    return identity.signEvent(nowSecs, 39005, tags, body)
  }

  /** 39006 window bounds overlay; tags [d=channel:cursor,
   * h=channel]. */
  fun windowBoundsOverlay(
    identity: RelayIdentity, nowSecs: Long, channel: String,
    requestCursor: WindowCursor?, hasMore: Boolean, nextCursor: WindowCursor?,
  ): Event {
    // A first page without a cursor is keyed "head", giving each channel and cursor position its
    // own `d` value, e.g. "general:1700:ab12" or "general:head".
    val cursorPart = if (requestCursor == null) "head"
      else requestCursor.createdAt.toString() + ":" + requestCursor.idHex
    val tags = listOf(listOf("d", "$channel:$cursorPart"), listOf("h", channel))
    val body = buildJsonObject {
      put("has_more", hasMore)
      if (nextCursor != null) {
        putJsonObject("next_cursor") {
          put("created_at", nextCursor.createdAt)
          put("id", nextCursor.idHex)
        }
      } else {
        put("next_cursor", JsonNull)
      }
    }.toString()
    return identity.signEvent(nowSecs, 39006, tags, body)
  }
}
