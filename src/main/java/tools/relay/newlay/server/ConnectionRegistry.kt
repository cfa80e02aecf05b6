package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.PubKey

/**
 * Tracks live connections. Indexed by connId, client IP, and per-pubkey.
 *
 * Thread-safe via Mutex: every read and mutation happens under the lock.
 */
class ConnectionRegistry {
    private val mutex = Mutex()
    private val byId = HashMap<Long, Entry>()
    private val byIp = HashMap<String, MutableSet<Entry>>()
    private val byPubkey = HashMap<PubKey, MutableSet<Entry>>()

    /**
     * Entries are compared by identity, so removing one from a set never touches another entry for
     * the same connection.
     */
    private class Entry(val conn: ManagedConnection) {
        val pubkeys = HashSet<PubKey>()
    }

    suspend fun register(conn: ManagedConnection): Unit = mutex.withLock {
        val e = Entry(conn)
        byId[conn.connId] = e
        byIp.getOrPut(conn.remoteHost) { HashSet() }.add(e)
    }

    suspend fun unregister(connId: Long) = mutex.withLock {
        // Unknown or already removed ids are a no-op, so unregistering twice is harmless.
        val e = byId.remove(connId) ?: return@withLock
        byIp[e.conn.remoteHost]?.let { s ->
            s.remove(e)
            // Empty sets are dropped so the maps hold only hosts and pubkeys that still have live
            // connections.
            if (s.isEmpty()) byIp.remove(e.conn.remoteHost)
        }
        // Only pubkeys recorded on the entry are visited, which is why indexPubkey keeps both
        // sides in step.
        for (pk in e.pubkeys) {
            byPubkey[pk]?.let { s ->
                s.remove(e)
                if (s.isEmpty()) byPubkey.remove(pk)
            }
        }
    }

    /**
     * Bind a pubkey to a registered connection. Unknown connIds are ignored.
     */
    suspend fun indexPubkey(connId: Long, pubkey: PubKey) = mutex.withLock {
        val e = byId[connId] ?: return@withLock
        // A repeated bind adds nothing, so each entry sits in a pubkey's set at most once.
        if (e.pubkeys.add(pubkey)) {
            byPubkey.getOrPut(pubkey) { HashSet() }.add(e)
        }
    }

    /** Connections bound to a given pubkey. */
    suspend fun connectionsFor(pubkey: PubKey): List<ManagedConnection> = mutex.withLock {
        // Copies into a new list under the lock, so callers may iterate after the lock is
        // released.
        byPubkey[pubkey]?.map { it.conn } ?: emptyList()
    }

    suspend fun connectionsForIp(ip: String): List<ManagedConnection> = mutex.withLock {
        byIp[ip]?.map { it.conn } ?: emptyList()
    }

    /** All registered connections (snapshot). */
    suspend fun allConnections(): List<ManagedConnection> = mutex.withLock {
        byId.values.map { it.conn }
    }

    suspend fun size(): Int = mutex.withLock { byId.size }
}
