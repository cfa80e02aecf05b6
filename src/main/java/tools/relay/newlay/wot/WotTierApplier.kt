package tools.relay.newlay.wot

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.lmdb.StoreEnv
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Applies the trust-to-tier mappings through the [AclMutator].
 *
 * Each pass: for every (observer, rule), recompute the set of observees whose influence from the
 * observer meets the rule threshold, diff that against the set previously applied for that rule
 * (persisted in [WotDatabases.tierApplied], mapping a tier to the observees IT applied), then
 * assign the newly qualifying and unassign the ones that fell below threshold. The previous set is
 * read from the database at the start of each apply and the new set written at the end, after
 * the mutations, so an exception mid-apply never leaves a half-updated baseline behind.
 */
class WotTierApplier(
  private val store: Store,
  private val dbs: WotDatabases,
  rules: List<WotTierRule>,
  private val mutator: AclMutator,
) {
  // Indexed once by observer so a recompute for one observer does not rescan every rule.
  private val byObserver: Map<PubKey, List<WotTierRule>> = rules.groupBy { it.observer }

  /** The observers this applier holds rules for. */
  val observers: Set<PubKey> get() = byObserver.keys

  suspend fun applyForObserver(observer: PubKey) {
    // An observer with no rules returns before any scores are loaded, so observers outside the
    // rule set cost nothing.
    val rules = byObserver[observer] ?: return
    val scores = GrapeRank.loadScores(store.env, dbs, observer)
    for (rule in rules) apply(rule, scores)
  }

  private suspend fun apply(rule: WotTierRule, scores: List<Scorecard>) {
    val desired = HashSet<PubKey>()
    // The threshold is inclusive, so an influence exactly equal to it qualifies for the tier.
    for (card in scores) if (card.influence >= rule.influenceThreshold) desired += card.observee

    // Side effects (assign/unassign) run BEFORE the tierApplied baseline is written, so a mutation
    // that throws leaves the old baseline in place for the next recompute to diff against.
    val current = loadApplied(store.env, dbs, rule)
    for (who in desired) if (who !in current) mutator.assign(who, rule.tier)
    // Unassign is called for the observee with no tier argument, so it runs only for observees
    // this rule had applied itself. It clears every tier, so tiers other rules still hold are
    // assigned again. Their applied sets are read once, on the first drop.
    val othersApplied by lazy {
      byObserver.values.flatten().filter { it !== rule }.map { it to loadApplied(store.env, dbs, it) }
    }
    for (who in current) if (who !in desired) {
      mutator.unassign(who)
      for ((other, applied) in othersApplied) if (who in applied) mutator.assign(who, other.tier)
    }

    // Only once the mutator succeeded does the set that now holds this tier get persisted.
    val result = store.execute { txn -> writeApplied(txn, dbs, rule, current, desired) }
    // A failed write is rethrown, leaving the old baseline stored so the next pass diffs against
    // it again.
    if (result is WriteResult.Failed) throw result.cause
  }

  companion object {
    internal fun appliedKey(rule: WotTierRule): ByteArray {
      val tier = rule.tier.encodeToByteArray()
      // The key is the 32 observer bytes followed by the UTF-8 tier name, e.g. tier "gold" gives a
      // 36-byte key.
      val key = ByteArray(32 + tier.size)
      rule.observer.bytes.copyInto(key, 0)
      tier.copyInto(key, 32)
      return key
    }

    internal fun loadApplied(env: StoreEnv, dbs: WotDatabases, rule: WotTierRule): Set<PubKey> {
      val key = appliedKey(rule)
      val set = HashSet<PubKey>()
      env.read { txn ->
        txn.forEachDup(dbs.tierApplied, key) { value -> if (value.size == 32) set.add(PubKey(value)); true }
        Unit
      }
      return set
    }

    internal fun writeApplied(txn: WriteTxn, dbs: WotDatabases, rule: WotTierRule, current: Set<PubKey>, desired: Set<PubKey>) {
      val key = appliedKey(rule)
      // Only the difference is written: dropped observees are deleted and new ones added, while
      // unchanged entries are left alone.
      for (who in current) if (who !in desired) txn.deleteDup(dbs.tierApplied, key, who.bytes)
      for (who in desired) if (who !in current) txn.putDup(dbs.tierApplied, key, who.bytes)
    }
  }
}
