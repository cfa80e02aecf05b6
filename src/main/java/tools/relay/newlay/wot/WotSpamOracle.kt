package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.SpamOracle
import tools.relay.newlay.store.lmdb.StoreEnv

/**
 * The ingest spam filter as a [SpamOracle] over GrapeRank influence for ONE primary observer:
 * a sender is spam when it has a `wot_scores` row from the observer whose `influence` is below
 * the configured cutoff; an absent row means "not yet scored" — not spam. With no primary
 * observer configured, nothing is spam.
 *
 * The cutoff defaults to [GrapeRankParams]'s verified-user influence cutoff.
 */
public class WotSpamOracle(
    private val env: StoreEnv,
    private val dbs: WotDatabases,
    private val settings: () -> WotSpamSettings,
) : SpamOracle {

    public constructor(env: StoreEnv, dbs: WotDatabases, primaryObserver: PubKey?, influenceCutoff: Double = GrapeRankParams().verifiedUserInfluenceCutoff) :
        this(env, dbs, { WotSpamSettings(primaryObserver, influenceCutoff) })

    override fun isSpam(pubkeyBytes: ByteArray): Boolean {
        val snapshot = settings()
        // The settings snapshot is read once per call, so observer and cutoff come from the same
        // configuration.
        val observer = snapshot.primaryObserver ?: return false
        // Wrong-width keys are treated as not spam instead of failing PubKey construction.
        if (pubkeyBytes.size != 32) return false
        // No score row means not yet scored, which counts as not spam.
        val score = GrapeRank.loadScore(env, dbs, observer, PubKey(pubkeyBytes)) ?: return false
        // Strictly below: influence equal to the cutoff is not spam.
        return score.influence < snapshot.influenceCutoff
    }
}
