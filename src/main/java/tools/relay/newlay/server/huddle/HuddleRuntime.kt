package tools.relay.newlay.server.huddle

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import tools.relay.newlay.core.Event
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.log.Log
import tools.relay.newlay.crypto.RelayIdentity
import tools.relay.newlay.server.GroupDirectory
import tools.relay.newlay.server.HuddleLinks
import tools.relay.newlay.server.Nip29Service
import tools.relay.newlay.server.currentWallclockMillis
import tools.relay.newlay.store.Store

/**
 * Relay-side huddle wiring: the shared [HuddleRoomRegistry] plus what the huddle routes need
 * (relay identity, store/NIP-29 for the auto-add, fanout via [links], membership via
 * [relayMember], relay URLs for ICE).
 */
class HuddleRuntime(
    val registry: HuddleRoomRegistry,
    val emitter: HuddleLifecycleEmitter,
    val links: HuddleLinks,
    val directory: GroupDirectory,
    private val nip29: Nip29Service,
    private val identity: RelayIdentity,
    private val store: Store,
    /** The relay-advertised URLs (convert to `turn:`/`turns:` for ICE credentials). */
    val relayUrls: List<String>,
    /** Membership check: may this pubkey join/broadcast in huddles? */
    val relayMember: ((PubKey) -> Boolean)?,
    /** Build-time capability: audio media routes only exist when this is true. */
    val audioAvailable: Boolean,
    /** Injectable wall clock for tests ([currentWallclockMillis] by default). */
    val nowMillis: () -> Long = ::currentWallclockMillis,
) {
    /** Bounded media fan-out dispatcher: at most four frame copy/send tasks run concurrently. */
    val mediaDispatcher: CoroutineDispatcher =
        Dispatchers.Default.limitedParallelism(4)

    /** Adds [pubkey] to the channel's NIP-29 group with a relay-signed kind-9000, then
     *  refreshes the cached and regenerated group state. */
    suspend fun autoAddMember(channelId: String, pubkey: PubKey) {
        // The timestamp is whole seconds since the epoch, so the millisecond clock is divided by
        // 1000; the "h" tag names the group and the "p" tag names the member being added.
        val event = identity.signEvent(
            createdAt = nowMillis() / 1000,
            kind = 9000,
            tags = listOf(listOf("h", channelId), listOf("p", pubkey.hex)),
            content = "",
        )
        // The event is persisted before the cache is invalidated, so a reload of the directory
        // already sees the new member.
        store.storeEvent(event)
        // The cached directory entry is dropped before regeneration so the regenerated state is
        // not built from stale membership.
        directory.invalidate(channelId)
        nip29.regenerateGroupState(channelId)
    }

    /**
     * Durably archives the backing channel with a relay-signed kind-9002 and refreshes the
     * group state. Best-effort: a failure is logged, the huddle state is left alone and
     * false is returned.
     */
    suspend fun archiveBacking(channelId: String): Boolean {
        // Signing, storing and regeneration all sit inside the try, so a failure at any step still
        // returns false rather than throwing to the huddle caller.
        return try {
            store.storeEvent(
                identity.signEvent(
                    createdAt = nowMillis() / 1000,
                    kind = 9002,
                    tags = listOf(listOf("h", channelId), listOf("archived", "true")),
                    content = "",
                ),
            )
            // This runs only after the archive event is stored; if storing throws, the cache and
            // group state are left untouched.
            directory.invalidate(channelId)
            nip29.regenerateGroupState(channelId)
            true
        } catch (e: Exception) {
            // Only the message is logged, not the stack trace; the room itself is not ended here.
            Log.warn("huddle", "auto-archive of $channelId failed, huddle stays alive: ${e.message}")
            false
        }
    }

    /** Called when a backing channel is archived/deleted so the shared runtime ends the room
     *  and tears down the in-memory room state. */
    suspend fun onChannelArchived(channelId: String) {
        // The room is marked ended first so that the cleanup that follows sees it as finished; a
        // missing room is skipped.
        registry.get(channelId)?.markEnded()
        // The room state is removed only when no peers remain, so connected peers keep their state
        // until they leave.
        registry.cleanupIfEmpty(channelId)
    }

    /** Relay-signed liveness lifecycle event (kind 48104) for the backing channel, tagged with
     *  its parent channel. */
    suspend fun livenessEvent(backingChannelId: String, parentChannelId: String): Event =
        identity.signEvent(
            createdAt = nowMillis() / 1000,
            kind = 48104,
            tags = listOf(listOf("d", backingChannelId), listOf("h", parentChannelId)),
            content = """{"ephemeral_channel_id":"$backingChannelId","generation":"${emitter.generation}"}""",
        )
}
