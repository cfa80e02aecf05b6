package tools.relay.newlay.spider

import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/** Spider-owned LMDB databases, opened on the shared env. */
class SpiderDatabases(env: StoreEnv) {
    /**
     * Keyed by owner. Values are produced by SpiderBlobs.encodeSet.
     */
    val spiderSet = env.openDb(name = "spider_set", dupSort = false)

    /** Keyed by [SpiderBlobs.planKey]. */
    val spiderPlan = env.openDb(name = "spider_plan", dupSort = false)

    val spiderWatermark = env.openDb(name = "spider_watermark", dupSort = false)

    /**
     * Tracks per-relay connect failures and feeds the demoteAfterFailures count.
     */
    val peerHealth = env.openDb(name = "peer_health", dupSort = false)
}
