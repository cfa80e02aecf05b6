package tools.relay.newlay.wot

import kotlin.Lazy

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.IndexMaintainer
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Maintains the report edge sub-db from kind:1984 reports. Forward report edges are not kept.
 *
 * `wot_report_in`: target -> reporter, dupsort on reporter
 */
internal class ReportEdgeMaintainer(private val dbs: Lazy<WotDatabases>) : IndexMaintainer {

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) {
        // Only kind 1984 feeds this index. Other kinds are ignored on both store and remove.
        if (event.kind != 1984) return
        val d = dbs.value
        // Self-reports are kept, like the mute maintainer. onRemove repeats the same sequence of calls.
        for (target in wotEdgeTargets(event, skipSelf = false)) {
            txn.putDup(d.reportIn, target.bytes, event.pubkey.bytes)
        }
    }

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) {
        if (event.kind != 1984) return
        val d = dbs.value
        for (target in wotEdgeTargets(event, skipSelf = false)) {
            txn.deleteDup(d.reportIn, target.bytes, event.pubkey.bytes)
        }
    }
}
