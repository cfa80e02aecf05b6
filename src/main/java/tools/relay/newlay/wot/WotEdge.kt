package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey

/**
 * A directed rater -> target graph edge.
 */
public class WotEdge(
    public val rater: PubKey,
    public val target: PubKey,
)
