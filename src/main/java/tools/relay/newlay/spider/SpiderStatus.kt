/*
 * Holds one owner's spider report, as returned per engine by SpiderService.status: connected
 * relays, author coverage, follow count, ingested total and last plan time.
 */
package tools.relay.newlay.spider

class SpiderStatus(
    val ownerHex: String,
    val relaysConnected: List<String>,
    val authorsCovered: Int,
    val authorsUncovered: Int,
    val followCount: Int,
    val eventsIngested: Long,
    val lastPlanAtEpochSeconds: Long?,
    /** Per-relay streams. */
    val streams: List<StreamStatus>,
    /** Relays currently demoted. */
    val demoted: List<DemotedRelay> = emptyList(),
)
