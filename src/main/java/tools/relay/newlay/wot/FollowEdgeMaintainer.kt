package tools.relay.newlay.wot

import kotlin.Lazy

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.IndexMaintainer
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Maintains the follow edge sub-databases (forward + reverse) from kind:3 contact lists.
 *
 * `wot_follow_out`: rater -> target, dupsort on target
 * `wot_follow_in` : target -> rater,  dupsort on rater
 */
internal class FollowEdgeMaintainer(private val dbs: Lazy<WotDatabases>) : IndexMaintainer {

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        if (event.kind != 3) return
        val d = dbs.value
        // Deduped (self-follows skipped) so a target listed twice writes each edge pair once. Both sub-dbs change
        // together so they stay mirror images.
        for (target in wotEdgeTargets(event, skipSelf = true)) {
            txn.putDup(d.followIn, target.bytes, event.pubkey.bytes)
            txn.putDup(d.followOut, event.pubkey.bytes, target.bytes)
        }
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        if (event.kind != 3) return
        val d = dbs.value
        // Uses the same deduped targets as onStore, so the deletes match the stored edges.
        for (target in wotEdgeTargets(event, skipSelf = true)) {
            txn.deleteDup(d.followIn, target.bytes, event.pubkey.bytes)
            txn.deleteDup(d.followOut, event.pubkey.bytes, target.bytes)
        }
    }
}
