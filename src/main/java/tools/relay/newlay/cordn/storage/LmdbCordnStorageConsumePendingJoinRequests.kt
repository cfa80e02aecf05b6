/*
 * Runs consumePendingJoinRequestsIn inside one write transaction; an empty list returns 0 without
 * opening one.
 */
package tools.relay.newlay.cordn.storage

internal fun LmdbCordnStorage.consumeJoinRequestsInWriteTxn(groupId: String, consumed: List<ConsumedJoinRequestRef>): Int {
    if (consumed.isEmpty()) return 0

    return env.write { txn -> consumePendingJoinRequestsIn(txn, groupId, consumed) }
}
