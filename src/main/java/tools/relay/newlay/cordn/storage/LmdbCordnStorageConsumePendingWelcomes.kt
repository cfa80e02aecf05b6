/*
 * Runs consumePendingWelcomesIn for one target key inside a single write transaction; an empty
 * list returns 0 without opening one.
 */
package tools.relay.newlay.cordn.storage

import tools.relay.newlay.core.PubKey

internal fun LmdbCordnStorage.consumeWelcomesInWriteTxn(targetStablePubkey: PubKey, consumed: List<ConsumedWelcomeRef>): Int {
    if (consumed.isEmpty()) return 0

    return env.write { txn -> consumePendingWelcomesIn(txn, targetStablePubkey, consumed) }
}
