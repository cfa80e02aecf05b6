/*
 * Builds and starts the spider from the relay's runtime settings and can log its status on a
 * timer. startSpider turns each configured owner into a SpiderSet, wires the node's store, query,
 * ACL and identity into a SpiderService and starts it, returning null when the spider is inactive.
 * startSpiderHeartbeat then polls that service's status in the caller's scope until the scope is
 * cancelled.
 */
package tools.relay.newlay.apphost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tools.relay.newlay.client.ClientAuth
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.policy.config.SpiderSettings
import tools.relay.newlay.server.RelayNode
import tools.relay.newlay.server.isSpiderExcludedContent
import tools.relay.newlay.spider.RelayPeerConnector
import tools.relay.newlay.spider.SpiderDatabases
import tools.relay.newlay.spider.SpiderEngineConfig
import tools.relay.newlay.spider.SpiderService
import tools.relay.newlay.spider.SpiderSet

fun startSpider(node: RelayNode): SpiderService? {
    val config = node.runtimeSettings.settings.spiderSettings()
    if (!config.isActive) return null
    val databases = SpiderDatabases(node.store.env)
    val owners = config.owners.map {
        SpiderSet(it.pubkey, it.replicas, it.kinds, it.notifications, it.excludes, it.followSetDTags)
    }
    val service = SpiderService(
        store = node.store,
        dbs = databases,
        sets = owners,
        seedRelays = config.seedRelays,
        config = SpiderEngineConfig(
            retryCooldownSecs = config.retryCooldownSecs,
            ownerRefreshSecs = node.config.spider.ownerRefreshSecs,
            backfillWindowSeconds = config.backfillDays.toLong() * 86400L,
        ),
        connector = RelayPeerConnector(auth = resolveSpiderAuth(node, config)),
        query = node.query,
        preIngest = { event ->
            !node.acl.snapshot.isEventBanned(event.id) &&
                !isSpiderExcludedContent(event, node.config.buzz.enabled)
        },
    )
    service.start()
    return service
}

// The identity the spider authenticates as: an explicit, parseable auth key wins;
// otherwise the relay's own identity. Null when neither exists.
private fun resolveSpiderAuth(node: RelayNode, config: SpiderSettings): ClientAuth? = (
    config.authKey?.let(RelayIdentity::fromHex) ?: node.identity
    )?.let(::RelayIdentityClientAuth)

// Optional heartbeat to the log: one line per owner every intervalSecs. A value <= 0 disables it.
fun startSpiderHeartbeat(scope: CoroutineScope, spider: SpiderService, intervalSecs: Int): Job? {
    if (intervalSecs <= 0) return null
    val intervalMs = intervalSecs * 1000L
    return scope.launch {
        while (isActive) {
            // Waits before each report, so the first line appears one full interval after launch.
            delay(intervalMs)
            val now = wallclockMillis() / 1000L
            for (status in spider.status()) {
                val follows = "${status.authorsCovered}/${status.followCount}"
                // Seconds since the last plan: a plan at 940 with now at 1000 prints 60s ago.
                val replan = status.lastPlanAtEpochSeconds?.let { "${now - it}s ago" } ?: "never"
                Log.info("spider") {
                    "spider ${status.ownerHex.take(8)}: ${status.relaysConnected.size} relays, " +
                        "$follows follows, ${status.eventsIngested} events, last replan $replan"
                }
            }
        }
    }
}
