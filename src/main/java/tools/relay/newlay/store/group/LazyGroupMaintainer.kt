package tools.relay.newlay.store.group

import tools.relay.newlay.core.Event
import tools.relay.newlay.store.IndexMaintainer
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Delays [GroupDatabases] opening until the first actual [onStore] / [onRemove] call,
 * which runs inside a write transaction.
 */
internal class LazyGroupMaintainer(
    private val provider: () -> GroupDatabases,
    private val nowSecs: () -> Long,
    private val ttlOverride: () -> Int?,
) : IndexMaintainer {

    /**
     * Built on first use, so provider() runs once, inside the first onStore or onRemove, and only
     * if one happens.
     */
    private val delegate: GroupMaintainer by lazy {
        GroupMaintainer(provider(), nowSecs, ttlOverride)
    }

    override fun onStore(txn: WriteTxn, event: Event, record: ByteArray) =
        delegate.onStore(txn, event, record)

    override fun onRemove(txn: WriteTxn, event: Event, record: ByteArray) =
        delegate.onRemove(txn, event, record)
}
