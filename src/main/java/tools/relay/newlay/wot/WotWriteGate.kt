package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.lmdb.StoreEnv

/**
 * The write-path predicate: an author is in the primary observer's web of trust iff the author is
 * the observer, the observer follows them, OR their Influence is at or above
 * [WotSpamSettings.influenceCutoff]. An author with no scorecard who is not followed is outside it.
 * An unset primary observer fails open: everything passes.
 */
class WotWriteGate(
  private val env: StoreEnv,
  private val dbs: WotDatabases,
  private val settings: () -> WotSpamSettings,
) {
  /** Whether [author] is in the primary observer's web of trust. */
  fun inWebOfTrust(author: PubKey): Boolean {
    val current = settings()
    val observer = current.primaryObserver ?: return true
    if (observer == author) return true
    val followed = env.read { txn ->
      val found = txn.seekDupAtLeast(dbs.followOut, observer.bytes, author.bytes)
      found != null && found.contentEquals(author.bytes)
    }
    if (followed) return true
    // With no scorecard and no follow, the author is outside the web of trust.
    val card = GrapeRank.loadScore(env, dbs, observer, author) ?: return false
    return card.influence >= current.influenceCutoff
  }
}
