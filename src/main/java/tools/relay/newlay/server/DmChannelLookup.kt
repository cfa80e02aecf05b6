package tools.relay.newlay.server

import tools.relay.newlay.store.Store
import tools.relay.newlay.store.buzz.DmDatabases
import tools.relay.newlay.store.buzz.DmStore

/** Whether a DM channel with the given id exists in the store. */
internal class DmChannelLookup(
    private val store: Store,
    private val dbs: DmDatabases,
) : suspend (String) -> Boolean {
    /**
     * The lookup runs inside a read transaction; a null channel record means it does not exist.
     */
    override suspend fun invoke(channelId: String): Boolean =
        store.read { txn -> DmStore.readDmChannel(txn, dbs, channelId) != null }
}
