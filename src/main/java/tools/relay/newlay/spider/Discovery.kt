package tools.relay.newlay.spider

import tools.relay.newlay.client.RelayUrl
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.EventQuery

/** Max authors per local kind-10002 lookup. */
private const val LOCAL_QUERY_CHUNK = 250

/**
 * Run discovery for [set] against the local cache: the owner's follows, their relay lists, and the
 * owner's own relay list.
 */
internal fun discover(query: EventQuery, set: SpiderSet): DiscoveryResult {
    val owner = set.owner

    // 1. Kind-3 p-tags — the follow set, read off the owner's newest cached contact list.
    val follows = LinkedHashSet<PubKey>()
    query.query(listOf(Filter(kinds = listOf(3), authors = listOf(owner), limit = 1))).forEach { collectPTags(it.tags, follows) }

    // 2. Follow sets — the owner's newest kind-30000 lists, kept only when their d-tag is in
    //    followSetDTags (all of them when that is null).
    val wantedDTags = set.followSetDTags?.toHashSet()
    query.query(listOf(Filter(kinds = listOf(30000), authors = listOf(owner), limit = 1000)), maxLimit = 1000)
        .forEach { event ->
            if (wantedDTags != null && event.dTag !in wantedDTags) return@forEach
            // The contact list and every kept follow set merge into one set, so a pubkey listed in
            // several counts once.
            collectPTags(event.tags, follows)
        }

    // 3. Author relay lists — the newest cached kind 10002 per follow.
    val others = follows.toMutableSet().apply { remove(owner) }
    val byAuthor = HashMap<PubKey, Event>()
    // One `authors IN (…)` query per chunk rather than one per follow, then keep the newest 10002 per follow.
    others.chunked(LOCAL_QUERY_CHUNK).forEach { chunk ->
        query.query(listOf(Filter(kinds = listOf(10002), authors = chunk, limit = chunk.size)), maxLimit = chunk.size)
            .forEach { event ->
                val previous = byAuthor[event.pubkey]
                // The chunk limit caps the total rows at chunk.size rather than one per author, so
                // an author can return several lists. Only a strictly newer one replaces the kept
                // list, so on a tie the first one returned stays.
                if (previous == null || previous.createdAt < event.createdAt) byAuthor[event.pubkey] = event
            }
    }

    val authorRelays = LinkedHashMap<PubKey, List<String>>()
    val missing = ArrayList<PubKey>()
    // others keeps the follow set's insertion order, so authorRelays and missing list follows in
    // that order too.
    others.forEach { author ->
        val event = byAuthor[author]
        // A follow with no cached list is reported as missing. A list with no usable relay lands
        // in neither authorRelays nor missing.
        if (event == null) { missing += author; return@forEach }
        val usable = usableRelays(event.tags, set, writeSide = true)
        if (usable.isNotEmpty()) authorRelays[author] = usable
    }

    // 4. Owner relay list — the read-side relays of the owner's newest cached kind 10002.
    val ownerRelayList = query.query(listOf(Filter(kinds = listOf(10002), authors = listOf(owner), limit = 1)))
        .firstOrNull()?.let { usableRelays(it.tags, set, writeSide = false) }.orEmpty()

    return DiscoveryResult(others.toList(), authorRelays, missing, ownerRelayList)
}

private fun collectPTags(tags: List<List<String>>, into: MutableSet<PubKey>) {
    for (tag in tags) {
        // A p-tag whose key does not parse is skipped.
        if (tag.size >= 2 && tag[0] == "p") PubKey.parse(tag[1])?.let { into += it }
    }
}

/**
 * The first URL per host across [tags]'s `r` tags whose marker serves the requested side. Inbox URLs
 * (see [RelayUrl.isInboxUrl]) and excluded hosts are dropped.
 */
private fun usableRelays(tags: List<List<String>>, set: SpiderSet, writeSide: Boolean): List<String> {
    // host → first URL seen for it.
    val byHost = LinkedHashMap<String, String>()
    for (t in tags) {
        if (t.size < 2 || t[0] != "r") continue
        // Markers compare case-insensitively. Any marker other than read or write makes the tag
        // serve neither side.
        val marker = t.getOrNull(2)?.lowercase()
        val serves = when (marker) {
            null, "" -> true                      // no marker serves both sides
            "read" -> !writeSide
            "write" -> writeSide
            else -> false
        }
        if (!serves) continue
        val url = RelayUrl.parse(t[1]) ?: continue
        if (url.isInboxUrl || set.excludes.excludes(url.host)) continue
        // A later URL on an already-seen host is dropped, so tag order decides which URL each host
        // keeps.
        byHost.putIfAbsent(url.host, url.url)
    }
    return byHost.values.toList()
}
