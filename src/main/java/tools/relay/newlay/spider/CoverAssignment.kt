package tools.relay.newlay.spider

import tools.relay.newlay.core.PubKey

/**
 * The outcome of assigning authors to harvest connections: which authors each relay is asked for,
 * plus the authors that could not be placed on any relay.
 */
class CoverAssignment(
    /** The pool: relay URL → authors batched on it. */
    val relays: Map<String, List<PubKey>>,
    /** Authors with no usable relay to place them on. */
    val uncovered: Set<PubKey>,
)
