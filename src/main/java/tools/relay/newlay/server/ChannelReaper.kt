package tools.relay.newlay.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.group.GroupDatabases
import tools.relay.newlay.store.group.GroupExtCodec
import tools.relay.newlay.store.group.GroupExtRecord
import tools.relay.newlay.store.group.GroupStore

/**
 * Ephemeral TTL reaper. Periodically finds channels whose [GroupExtRecord.ttlDeadlineSecs]
 * has passed and that are not yet archived, and archives them: stores a relay-signed kind 9002
 * with `archived=true`, invalidates the [GroupDirectory] cache, emits a kind 40099 event
 * (`{"type":"channel_auto_archived"}`), regenerates the group state and runs [onArchived].
 */
class ChannelReaper(
    private val store: Store,
    private val groupDbs: GroupDatabases,
    private val directory: GroupDirectory,
    private val nip29: Nip29Service,
    private val identity: RelayIdentity,
    private val scope: CoroutineScope,
    private val intervalMillis: Long,
    private val nowSecs: () -> Long = { currentWallclockMillis() / 1_000 },
    private val onArchived: suspend (String) -> Unit = {},
) {
    private var job: Job? = null

    fun start() {
        job = scope.launch {
            while (true) {
                // The delay comes first, so the first pass runs one interval after start rather
                // than immediately.
                delay(intervalMillis)
                try {
                    tick()
                } catch (e: Exception) {
                    // A failed pass is logged and the loop continues, so one bad tick never stops
                    // future reaping.
                    Log.warn("server", "ephemeral reaper tick failed: ${e.message}")
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        // Clearing the job lets start be called again after stop.
        job = null
    }

    /** One reap pass over all groups. */
    suspend fun tick() {
        val now = nowSecs()
        // Expired ids are collected inside the read transaction, while archiving runs after it
        // closes. Archiving signs events and writes, which should not happen while the scan's read
        // is still open.
        val expired: List<String> =
            store.read { txn ->
                buildList {
                    txn.forEachFrom(groupDbs.groupExt) { k, v ->
                        val rec = GroupExtCodec.decode(v)
                        val deadline = rec.ttlDeadlineSecs
                        // A channel qualifies only when it has a TTL, an expiry deadline, and is
                        // not yet archived. The deadline must be strictly before now, so a
                        // deadline equal to now waits for the next tick.
                        if (rec.ttlSeconds != null && !rec.archived && deadline != null && deadline < now) {
                            add(k.decodeToString())
                        }
                        // Returning true keeps the iteration going, so every group is examined.
                        true
                    }
                }
            }
        if (expired.isEmpty()) return
        Log.info("server") { "ephemeral reaper: archiving ${expired.size} expired channel(s)" }
        for (groupId in expired) {
            try {
                archive(groupId)
            } catch (e: Exception) {
                // Isolate per-group failures: one broken channel must not halt the reap pass.
                Log.warn("server", "ephemeral reaper: archiving $groupId failed: ${e.message}")
            }
        }
    }

    /** Archive [groupId] if it is still expired (re-checked under a fresh txn), else no-op. */
    private suspend fun archive(groupId: String) {
        val ext = store.read { txn -> GroupStore.readExt(txn, groupDbs, groupId) } ?: return
        val deadline = ext.ttlDeadlineSecs ?: return
        // The scan's verdict may be stale by now, since another writer could have archived the
        // channel or cleared or extended its TTL. The check is repeated here so an
        // already-archived channel is never archived twice.
        if (ext.archived || ext.ttlSeconds == null || deadline >= nowSecs()) return

        // Relay-signed kind 9002 marking the group archived.
        val archiveEvent =
            identity.signEvent(
                createdAt = nowSecs(),
                kind = 9002,
                tags = listOf(listOf("h", groupId), listOf("archived", "true")),
                content = "",
            )
        // The archive event is stored before the cache is invalidated. That way a directory lookup
        // that refills the cache already sees the archived state.
        store.storeEvent(archiveEvent)
        // Invalidate the directory cache for this group.
        directory.invalidate(groupId)

        // Kind 40099 auto-archive notice.
        val feedback =
            identity.signEvent(
                createdAt = nowSecs(),
                kind = 40099,
                tags = listOf(listOf("h", groupId)),
                content = """{"type":"channel_auto_archived"}""",
            )
        store.storeEvent(feedback)

        // Regenerate the group state events.
        nip29.regenerateGroupState(groupId)

        // Post-archive hook.
        onArchived(groupId)
    }
}
