package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

/*
 * Set-cover relay pool assignment for Spider. Pure functions, no state.
 */

/**
 * Greedy set-cover assignment: pick a small set of relays such that every author in [authorRelays]'s
 * relay list is held by at least [replicas] covered relays, where possible.
 *
 * Algorithm (deterministic — every iteration tie-breaks on lexicographic [PubKey.hex] / URL):
 *   1. Build relay -> [authors] invert map keyed on relay URL (sorted-by-hex per relay).
 *   2. Initialise every author's outstanding replica-count to `min([replicas], authorRelays[author].size)`.
 *   3. Repeat up to [maxRelays] times:
 *      a. Pick the relay whose author list (filtered to still-undercovered authors) is longest.
 *         Ties → lexicographic URL.
 *      b. Add the relay to the coverage; mark each author from its filtered list as one replica covered
 *         (decrement that author's outstanding count).
 *      c. If no relay has any undercovered author left, stop (we have full replica coverage for the
 *         authors that can be covered).
 *   4. Authors not assigned to any chosen relay are **orphans** — they cannot be covered with the
 *      relay list we have (or within [maxRelays]).
 *
 * Implementation note: steps (a)–(c) re-evaluate which authors are still undercovered each iteration
 * (because step (b) decrements). The relay's "coverage" is therefore recomputed each round as the
 * number of its authors that still belong to the undercovered set.
 */
fun greedySetCover(
    authorRelays: Map<PubKey, List<String>>,
    replicas: Int,
    maxRelays: Int = Int.MAX_VALUE,
): CoverAssignment {
    // Zero replicas would make every author's outstanding count 0, so no relay could ever score.
    require(replicas >= 1) { "replicas must be >= 1" }
    require(maxRelays >= 1) { "maxRelays must be >= 1" }

    // Stable ordering for determinism. Within an author, sort the relay URL list lexicographically.
    val authorsSorted = authorRelays.keys.sortedBy { it.hex }
    // Duplicate URLs are removed so one relay can't count twice toward an author's replicas.
    val authorRelayListSorted: Map<PubKey, List<String>> = authorsSorted.associateWith { authorRelays.getValue(it).distinct().sorted() }

    // Invert: relay URL -> authors hosted by that relay, in sorted-by-author order.
    val relaysToAuthors: MutableMap<String, MutableList<PubKey>> = HashMap()
    for (author in authorsSorted) {
        for (url in authorRelayListSorted.getValue(author)) {
            relaysToAuthors.getOrPut(url) { mutableListOf() }.add(author)
        }
    }

    // Outstanding replica budget per author.
    val outstanding: MutableMap<PubKey, Int> = HashMap(authorsSorted.size)
    for (author in authorsSorted) {
        // The cap keeps an author with fewer relays than replicas from staying undercovered
        // forever. For example, with replicas 3 and 2 relays the target is 2.
        outstanding[author] = minOf(replicas, authorRelayListSorted.getValue(author).size)
    }

    val covered = LinkedHashMap<String, List<PubKey>>()
    val selected: MutableSet<PubKey> = HashSet()
    val remainingRelays: MutableList<String> = relaysToAuthors.keys.sorted().toMutableList()

    while (covered.size < maxRelays) {
        // Pick the relay whose author list (filtered to authors with outstanding > 0) is longest.
        var bestUrl: String? = null
        var bestScore = 0
        // The sorted list plus a strict > comparison means the lexicographically smallest URL wins
        // a tie.
        for (url in remainingRelays) {
            val score = relaysToAuthors.getValue(url).count { (outstanding[it] ?: 0) > 0 }
            if (score > bestScore) {
                bestScore = score
                bestUrl = url
            }
        }
        // A null best means no remaining relay has any author with outstanding > 0, so more rounds
        // would add nothing.
        if (bestUrl == null) break

        remainingRelays.remove(bestUrl)
        // Only undercovered authors are recorded, so a relay's list holds just the authors it was
        // picked to serve.
        val chosenAuthors = relaysToAuthors.getValue(bestUrl).filter { (outstanding[it] ?: 0) > 0 }
        covered[bestUrl] = chosenAuthors
        for (author in chosenAuthors) {
            outstanding[author] = outstanding.getValue(author) - 1
            selected += author
        }
    }

    // An author is an orphan only if no chosen relay served it at all; partially replicated
    // authors are not orphans.
    val orphans = authorsSorted.filter { it !in selected }.toSet()
    return CoverAssignment(relays = covered, uncovered = orphans)
}

/**
 * Chunk [authors] into batches of at most [maxPerChunk] for `REQ.authors` filter population.
 * The default cap is 50.
 *
 * Authors are sorted by [PubKey.hex] before chunking. Empty input -> empty list.
 */
fun chunkAuthors(authors: List<PubKey>, maxPerChunk: Int = 50): List<List<PubKey>> {
    require(maxPerChunk >= 1) { "maxPerChunk must be >= 1" }
    if (authors.isEmpty()) return emptyList()
    // Sorting first makes the chunks deterministic whatever the input order. For example, 120
    // authors give chunks of 50, 50 and 20.
    return authors.sortedBy { it.hex }.chunked(maxPerChunk)
}
