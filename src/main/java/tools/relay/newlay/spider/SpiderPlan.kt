/*
 * Bundles a computed plan's streams, cover assignment, uncovered authors and follows.
 */
package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

class SpiderPlan(streams: List<StreamSpec>, val assignment: CoverAssignment, val uncovered: Set<PubKey>, val follows: Set<PubKey>) {
    val streams: List<StreamSpec> = streams
    /**
     * If two streams share a key, the last one is kept.
     */
    val byKey: Map<StreamKey, StreamSpec> = streams.associateBy { it.key }
}
