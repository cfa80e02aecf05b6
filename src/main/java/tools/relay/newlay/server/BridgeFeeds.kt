package tools.relay.newlay.server

import tools.relay.newlay.core.Filter
import tools.relay.newlay.core.PubKey

/**
 * The bridge feed vocabulary. Each feed `type` maps to a [Filter] in [filterFor]; the
 * `agent_activity` name is accepted as an alias of `activity`.
 */
object BridgeFeeds {

    /** Default feed page size. */
    const val DEFAULT_LIMIT: Int = 20

    /** Upper bound on a feed page size. */
    const val MAX_LIMIT: Int = 100

    /** Kinds a `p`-gated `mentions` feed matches. */
    val MENTION_KINDS: List<Int> = listOf(
        1,
        9,
        40002,
        45001,
        45003,
        1618,
        1619,
        1621,
        1630,
        1631,
        1632,
        1633,
    )

    /** Kinds a `p`-gated `needs_action` feed matches. */
    val NEEDS_ACTION_KINDS: List<Int> = listOf(40007, 46010)

    /** Kinds an `activity` feed matches. */
    val ACTIVITY_KINDS: List<Int> = listOf(
        9,
        40002,
        43001,
        43003,
        43004,
        45001,
    )

    /** Resolve a feed type to its canonical name, accepting the `agent_activity` synonym. */
    fun canonical(type: String): String = when (type) {
        "agent_activity" -> "activity"
        else -> type
    }

    /**
     * Build the [Filter] a feed resolves to, or null for an unknown type. The `needs_action` and
     * `mentions` feeds are restricted to events whose `p` tag names the caller.
     */
    fun filterFor(type: String, caller: PubKey, since: Long?, limit: Int): Filter? = when (type) {
        "needs_action" -> Filter(
            kinds = NEEDS_ACTION_KINDS,
            tags = mapOf('p' to listOf(caller.hex)),
            since = since,
            limit = limit,
        )
        "mentions" -> Filter(
            kinds = MENTION_KINDS,
            tags = mapOf('p' to listOf(caller.hex)),
            since = since,
            limit = limit,
        )
        "activity" -> Filter(
            kinds = ACTIVITY_KINDS,
            since = since,
            limit = limit,
        )
        else -> null
    }
}
