/*
 * Builds a plan from discovery output and a spider set. Demoted relays are removed from each
 * author's relay list, and a greedy set cover picks relays. Each relay's authors become chunked
 * author streams, and notification streams for the owner may be added.
 */
package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

/** Pure plan computation from discovery output + spec. */
fun buildPlan(
    set: SpiderSet,
    discovery: DiscoveryResult,
    fallbackNotifyRelays: List<String> = emptyList(),
    demotedRelays: Set<String> = emptySet(),
): SpiderPlan {
    // Demoted relays are excluded from the cover; authors whose relays are all demoted go uncovered.
    val covered = discovery.authorRelays.mapValues { (_, relays) -> relays.filter { it !in demotedRelays } }
        .filterValues { it.isNotEmpty() }
    val assignment = greedySetCover(covered, replicas = set.replicas, maxRelays = set.maxRelays)
    val streams = buildList {
        for ((relay, authors) in assignment.relays) {
            for (chunk in chunkAuthors(authors, set.maxAuthorsPerFilter))
                add(StreamSpec.authorChunk(relay, chunk, set.kinds))
        }
        if (set.notificationStream) {
            // The owner's read relays are used when discovery found any; otherwise the fallback
            // list is used, and demoted relays are removed from either.
            val notifyRelays = (discovery.ownerReadRelays.ifEmpty { fallbackNotifyRelays })
                .filter { it !in demotedRelays }
            for (relay in notifyRelays.distinct()) add(StreamSpec.notification(relay, set.owner))
        }
    }
    // Uncovered combines authors the cover could not place with authors dropped because every one
    // of their relays was demoted.
    return SpiderPlan(
        streams = streams,
        assignment = assignment,
        uncovered = assignment.uncovered + (discovery.authorRelays.keys - covered.keys),
        follows = discovery.follows.toSet(),
    )
}
