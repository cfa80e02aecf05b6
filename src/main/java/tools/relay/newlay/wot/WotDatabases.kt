package tools.relay.newlay.wot

import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/**
 * The WoT-owned LMDB sub-databases, all inside the shared [StoreEnv].
 */
class WotDatabases(env: StoreEnv) {
    /** target -> rater, dupsort on rater: follow IN edges. */
    val followIn: StoreDb = env.openDb("wot_follow_in", dupSort = true)

    /** rater -> target, dupsort on target: follow OUT edges. */
    val followOut: StoreDb = env.openDb("wot_follow_out", dupSort = true)

    /** target -> muter, dupsort on muter: mute IN edges. */
    val muteIn: StoreDb = env.openDb("wot_mute_in", dupSort = true)

    /** target -> reporter, dupsort on reporter: report IN edges. */
    val reportIn: StoreDb = env.openDb("wot_report_in", dupSort = true)

    /** Scores. */
    val scores: StoreDb = env.openDb("wot_scores", dupSort = false)

    /** key-value metadata. */
    val meta: StoreDb = env.openDb("wot_meta", dupSort = false)

    /** Applied tier assignments. */
    val tierApplied: StoreDb = env.openDb("wot_tier_applied", dupSort = true)
}
