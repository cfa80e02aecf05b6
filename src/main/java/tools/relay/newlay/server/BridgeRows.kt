package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.matches
import tools.relay.newlay.crypto.RelayIdentity

/** Gather the rows the bridge returns for a query plan, applying [visibility] to every row.
 *  Windowed reads go through [ChannelWindow] (keyset page plus the paging overlays), feeds are
 *  served per logical type within the feed's overall limit, thread requests return their replies,
 *  and generic filters are queried directly with local cursor and page-offset handling. */
internal fun collectBridgeRows(
    options: BridgeOptions,
    visibility: EventVisibility,
    plan: QueryPlan,
    out: MutableList<Event>,
    identity: RelayIdentity?,
    signer: PubKey,
    effective: List<Filter>,
) {
            // Timestamp in seconds for every overlay built in this request, so they all carry the
            // same created_at.
            val now = options.wallclockMillis() / 1000
            val canSee = { e: Event -> visibility.canSee(e) }
            for (w in plan.windows) {
                // Visibility is applied inside the page query, so limit and hasMore count only
                // rows the caller may see.
                val page = ChannelWindow.page(options.query, w.kinds, w.channel, w.cursor, w.limit, canSee)
                out += page.rows
                // With no rows there is nothing to attach aux events to.
                if (w.includeAux && page.rows.isNotEmpty()) {
                    ChannelWindow.appendAuxClosure(options.query, page.rows, canSee, out)
                }
                // One thread-summary overlay per returned root that has thread stats.
                if (w.includeSummaries) {
                    for (root in page.rows) {
                        val summary =
                            ChannelWindow.threadStats(options.query, root.id.hex, canSee) ?: continue
                        // Overlays are signed by the relay identity; with no identity this throws,
                        // so any plan with windows needs one.
                        out += ChannelWindow.threadSummaryOverlay(identity!!, now, w.channel, root.id.hex, summary)
                    }
                }
                // Paging overlay (kind 39006): the window bounds/has-more a paging client needs.
                out += ChannelWindow.windowBoundsOverlay(identity!!, now, w.channel, w.cursor, page.hasMore, page.nextCursor)
            }
            for (feed in plan.feeds) {
                // Dedup by event id; each distinct feed type is served only the remaining
                // part of the feed's overall limit.
                var remaining = feed.limit
                val seenTypes = HashSet<String>()
                val seenEvents = HashSet<EventId>()
                for (requestedType in feed.types) {
                    val type = BridgeFeeds.canonical(requestedType)
                    // Duplicate types that resolve to the same canonical type are served once, in
                    // first-requested order.
                    if (!seenTypes.add(type)) continue
                    if (remaining <= 0) break
                    // The per-type cap is the unused part of the overall limit, e.g. limit 50
                    // after 30 rows gives 20.
                    val perType = feed.limit.coerceAtMost(remaining)
                    // A type with no filter is skipped and takes nothing from the limit.
                    val filter = BridgeFeeds.filterFor(type, signer, feed.since, perType) ?: continue
                    for (row in options.query.query(listOf(filter), perType, perType)) {
                        // Only new, visible rows count against the limit, so a type can return
                        // fewer rows than it asked for.
                        if (seenEvents.add(row.id) && canSee(row)) {
                            out += row
                            remaining -= 1
                        }
                    }
                }
            }
            for (t in plan.threads) {
                out += ChannelWindow.threadReplies(
                    options.query, t.rootIdHex, t.depthLimit, t.limit, t.cursorSecs, t.cursorIdHex, canSee,
                )
            }
            // Generic filters: query, keep visible rows, apply per-request cursors, then skip the
            // page offset.
            if (plan.generic.isNotEmpty()) {
                var rows = options.query.query(plan.generic.map { effective[it.index] })
                    .filter(canSee)
                // This runs only when a cursor is present. A row stays if any generic filter
                // matches it and is past that filter's cursor, or if that filter has no cursor.
                if (plan.generic.any { it.cursor != null }) {
                    rows = rows.filter { row ->
                        plan.generic.any { item ->
                            effective[item.index].matches(row) &&
                                (item.cursor == null || ChannelWindow.afterCursor(row, item.cursor))
                        }
                    }
                }
                // The offset is applied after visibility and cursor filtering, so it skips rows
                // the caller could actually see.
                rows = plan.pageOffset?.let(rows::drop) ?: rows
                out.addAll(rows)
            }
        }
