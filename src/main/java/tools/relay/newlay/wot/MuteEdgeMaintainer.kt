package tools.relay.newlay.wot

import kotlin.Lazy

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.IndexMaintainer
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Maintains the mute edge sub-db from kind:10000 mute lists. Forward mute edges are not kept.
 *
 * `wot_mute_in`: target -> muter, dupsort on muter
 */
internal class MuteEdgeMaintainer(private val dbs: Lazy<WotDatabases>) : IndexMaintainer {

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        if (event.kind != 10000) return
        val d = dbs.value
        // Targets are deduped; a self-mute is kept (no self-skip).
        for (target in wotEdgeTargets(event, skipSelf = false)) {
            txn.putDup(d.muteIn, target.bytes, event.pubkey.bytes)
        }
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        if (event.kind != 10000) return
        val d = dbs.value
        // Walks the same targets as onStore, so this mute list's edges are removed with
        // matching delete calls.
        for (target in wotEdgeTargets(event, skipSelf = false)) {
            txn.deleteDup(d.muteIn, target.bytes, event.pubkey.bytes)
        }
    }
}
