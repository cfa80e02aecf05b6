package tools.relay.newlay.server.huddle

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registry of live audio huddle rooms, keyed by `channelId`. Rooms are
 * created on demand the first time someone joins a channel and dropped
 * again once empty. Thread-safe across concurrent connections.
 */
class HuddleRoomRegistry(
    private val maxPeers: Int,
    private val newAdmissionId: () -> String,
) {
    private val mutex = Mutex()
    private val rooms = HashMap<String, HuddleRoom>()

    /**
     * Holding the mutex across lookup and insert keeps two first joiners from creating separate
     * rooms for one channel.
     */
    suspend fun getOrCreate(channelId: String): HuddleRoom = mutex.withLock {
        rooms.getOrPut(channelId) {
            HuddleRoom(maxPeers, newAdmissionId)
        }
    }

    suspend fun get(channelId: String): HuddleRoom? = mutex.withLock {
        rooms[channelId]
    }

    /** Drops the room from the registry if it has no participants left. */
    suspend fun cleanupIfEmpty(channelId: String): Boolean = mutex.withLock {
        // A channel with no room counts as already cleaned up, so callers get true.
        val room = rooms[channelId] ?: return@withLock true
        if (room.isEmpty()) {
            rooms.remove(channelId)
            true
        } else {
            false
        }
    }

    /**
     * Rooms that emptied but were not yet cleaned up are left out.
     */
    suspend fun liveChannelIds(): List<String> = mutex.withLock {
        rooms.filterValues { !it.isEmpty() }.keys.toList()
    }
}
