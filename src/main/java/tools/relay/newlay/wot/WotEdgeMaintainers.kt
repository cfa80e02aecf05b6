package tools.relay.newlay.wot

import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.IndexMaintainer

/** Per-event edge budget: at most this many targets are read from a single event's `p`-tags. */
const val WOT_EDGE_CAP = 10_000

/**
 * The three edge-materialising [IndexMaintainer]s, in order: `follows`, then `mutes`, then
 * `reports`.
 *
 * The maintainers take a **lazy** [dbs] provider, so they can be built before [WotDatabases]
 * exists; the provider is resolved on first use.
 */
fun wotMaintainers(dbs: () -> WotDatabases): List<IndexMaintainer> {
    // One shared lazy, so all three maintainers resolve the provider once and see the same
    // WotDatabases instance.
    val lazyDbs = lazy(dbs)
    return listOf(
        FollowEdgeMaintainer(lazyDbs),
        MuteEdgeMaintainer(lazyDbs),
        ReportEdgeMaintainer(lazyDbs),
    )
}

/** Eager convenience form for call sites that already hold [WotDatabases]. */
fun wotMaintainers(dbs: WotDatabases): List<IndexMaintainer> = wotMaintainers { dbs }

/**
 * The target keys (`p`-tags) of [event], deduplicated in tag order. Tags that are not a full
 * `p`-tag pair, or whose value does not parse as a key, are skipped.
 *
 * [skipSelf] drops `target == event.pubkey`.
 */
fun wotEdgeTargets(event: Event, skipSelf: Boolean): List<PubKey> {
    val targets = ArrayList<PubKey>()
    var seen: HashSet<PubKey>? = null
    for (tag in event.tags) {
        // The cap counts accepted targets, not tags read: skipped or duplicate tags do not use up
        // the budget.
        if (targets.size >= WOT_EDGE_CAP) break
        if (tag.size < 2 || tag[0] != "p") continue
        val target = PubKey.parse(tag[1]) ?: continue
        // Applied before deduplication, so a self-tag never enters the seen set or the result.
        if (skipSelf && target == event.pubkey) continue
        // The set is allocated only once a target is accepted, so events with no valid p-tags
        // allocate nothing beyond the list.
        if ((seen ?: HashSet<PubKey>(16).also { seen = it }).add(target)) targets.add(target)
    }
    return targets
}
