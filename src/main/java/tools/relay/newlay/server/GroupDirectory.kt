package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.EventId
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.IndexKeys
import tools.relay.newlay.store.Posting
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.group.GroupDatabases
import tools.relay.newlay.store.group.GroupStore

/**
 * Read-side, in-memory view over durable group state.
 *
 * Group authority lives in the group store (meta/members/ext).
 * The directory keeps a bounded LRU of per-group [GroupState] plus two
 * derived structures, all rebuilt from storage on first use; the restricted
 * index is also seeded from every stored group at construction:
 *
 *  - a **restricted-group index** — the only structure visibility checks
 *    consult, so public groups cost a single map miss;
 *  - a **previous-ring** per group — the last events' 4-byte id prefixes,
 *    used to answer membership-proof prefix lookups.
 *
 * [invalidate] rebuilds a group from storage.
 *
 * Mutable state is guarded by [mutex].
 */
class GroupDirectory(
    private val store: Store,
    private val group: GroupDatabases,
    private val identityPubkey: PubKey,
    private val lruCapacity: Int = DEFAULT_LRU_CAPACITY,
    private val ringSize: Int = DEFAULT_RING_SIZE,
    private val relayModerator: (PubKey) -> Boolean = { false },
) {
    private val mutex = Mutex()
    private val cache = LinkedHashMap<String, GroupState>(16, 0.75f) // insertion-ordered; LRU kept by re-inserting
    private val rings = LinkedHashMap<String, PreviousRing>(16, 0.75f)

    @Volatile
    private var restrictedIndex: Map<String, GroupState> = emptyMap()

    init {
        // Seeded up front, so a private or hidden group not yet loaded since start is never taken
        // for public.
        val restricted = store.read { txn ->
            buildList {
                txn.forEachFrom(group.groupMeta) { key, _ ->
                    val groupId = key.decodeToString()
                    val meta = GroupStore.readMeta(txn, group, groupId)
                    if (meta != null && (meta.private || meta.hidden)) add(groupId)
                    true
                }
            }
        }
        for (groupId in restricted) refreshRestricted(groupId, rebuild(groupId))
    }

    // --- single source of truth: durable group-store rows ---

    suspend fun group(groupId: String): GroupState = mutex.withLock { activate(groupId) }

    /** WRITE gate: is [pubkey] a member of this group (the relay identity always is)? */
    suspend fun isMember(groupId: String, pubkey: PubKey): Boolean {
        // The relay identity is accepted before the group is loaded, so it never depends on
        // membership rows.
        if (pubkey == identityPubkey) return true
        return group(groupId).isMember(pubkey)
    }

    /** Permission gate for MODERATE / WRITE; the relay identity may do anything. */
    suspend fun can(groupId: String, pubkey: PubKey, action: GroupAction): Boolean {
        if (pubkey == identityPubkey) return true
        val state = group(groupId)
        return when (action) {
            GroupAction.MODERATE ->
                relayModerator(pubkey) || state.roles(pubkey).any { GroupState.isPrivilegedRole(it) }
            GroupAction.WRITE -> state.isMember(pubkey)
        }
    }

    /**
     * Drops [groupId] from the cache and rebuilds it from storage,
     * refreshing the restricted index.
     */
    suspend fun invalidate(groupId: String) = mutex.withLock {
        // Removing first places the rebuilt entry at the end, marking it most recently used.
        cache.remove(groupId)
        val fresh = rebuild(groupId)
        cache[groupId] = fresh
        refreshRestricted(groupId, fresh)
        evictIfNeeded()
    }

    // --- visibility (hot path: synchronous, one map miss for public groups) ---

    /**
     * Hidden groups gate metadata kinds, private groups gate everything.
     * Membership is judged against every authenticated key of the connection.
     */
    fun visibleTo(groupId: String, kind: Int, authed: Set<PubKey>): Boolean {
        // Only managed groups that are private or hidden are in this index, so any other id,
        // including one never loaded, is treated as public. The read takes no lock and relies on
        // the map being replaced whole, never mutated.
        val state = restrictedIndex[groupId] ?: return true // public group: free pass
        // One authenticated member key is enough to make the whole connection count as a member.
        val isMember = identityPubkey in authed || authed.any { state.isMember(it) }
        if (state.private && !isMember) return false
        if (state.hidden && kind.isMetadata() && !isMember) return false
        return true
    }

    // --- previous-ring (membership proof) ---

    /** Is this 8-hex-digit prefix among the group's recent events? Rebuilds the ring on a miss. */
    suspend fun previousSeen(groupId: String, prefix8: String): Boolean {
        // A shorter string yields false without touching the lock; a longer one is cut to its
        // first 8 digits. Example: "deadbeef99" parses as 0xDEADBEEF, which as an Int is negative,
        // matching first4 of the same bytes.
        val p = prefix8.take(8).toIntPrefixOrNull() ?: return false
        return mutex.withLock {
            activate(groupId)
            val ring = rings[groupId]
            // A miss may only mean the ring lags storage, so a miss always costs a full ring
            // rebuild before answering false.
            if (ring != null && p in ring) true
            else {
                // missing or stale: recheck against a ring rebuilt from the index
                val fresh = rebuildRing(groupId)
                rings[groupId] = fresh
                p in fresh
            }
        }
    }

    /** Records [id]'s 4-byte prefix in the group's ring. */
    suspend fun notePrevious(groupId: String, id: EventId) = mutex.withLock {
        activate(groupId)
        val ring = rings.getOrPut(groupId) { PreviousRing(ringSize) }
        ring.add(id.first4())
    }

    // --- internals ---

    /** LRU touch-or-rebuild. Caller holds the mutex. */
    private fun activate(groupId: String): GroupState {
        cache[groupId]?.let { // re-insert to mark as most recently used
            cache.remove(groupId)
            cache[groupId] = it
            return it
        }
        val fresh = rebuild(groupId)
        cache[groupId] = fresh
        refreshRestricted(groupId, fresh)
        // A ring already present is kept even when state is rebuilt, since notePrevious may have
        // added entries the index scan would also find.
        if (groupId !in rings) rings[groupId] = rebuildRing(groupId)
        evictIfNeeded()
        return fresh
    }

    private fun refreshRestricted(groupId: String, state: GroupState) {
        val restricted = state.managed && (state.private || state.hidden)
        val cur = restrictedIndex
        // Copy-and-replace keeps readers of the volatile field from seeing a map mid-update.
        if (restricted) restrictedIndex = cur + (groupId to state)
        else if (groupId in cur) restrictedIndex = cur - groupId
    }

    private fun rebuild(groupId: String): GroupState = store.read { txn ->
        val meta = GroupStore.readMeta(txn, group, groupId)
        val members = GroupStore.readMembers(txn, group, groupId)
            .associate { it.pubkey to it.roles }
        GroupState(groupId, meta, members, GroupStore.readExt(txn, group, groupId))
    }

    /** Cold ring: collects up to [ringSize] postings from the `h` tag index, then pushes them in reverse order. */
    private fun rebuildRing(groupId: String): PreviousRing {
        val ring = PreviousRing(ringSize)
        val newestFirst = ArrayList<Int>(ringSize)
        store.read { txn ->
            val prefix = IndexKeys.tag('h', groupId)
            txn.forEachDup(store.dbs.idxTag, prefix) { v ->
                newestFirst += Posting.id(v).first4()
                // Returning false stops the scan once ringSize prefixes are collected.
                newestFirst.size < ringSize
            }
        }
        // The index yields newest first and stops after ringSize entries, so pushing in reverse
        // leaves the newest id as the last one added.
        for (i in newestFirst.indices.reversed()) ring.add(newestFirst[i])
        return ring
    }

    private fun evictIfNeeded() {
        while (cache.size > lruCapacity) {
            // The first key is the least recently used because every access re-inserts its key at
            // the end.
            val eldest = cache.keys.first()
            cache.remove(eldest)
            // Rings leave with their group, so a ring never outlives its cached state.
            rings.remove(eldest)
        }
    }

    // Only kinds 39000 to 39003 inclusive are hidden for hidden groups; other kinds stay visible.
    private fun kotlin.Int.isMetadata() = this in 39000..39003

    companion object {
        const val DEFAULT_LRU_CAPACITY = 4096
        const val DEFAULT_RING_SIZE = 256

        /**
         * Packs the first four id bytes big-endian; masking with 0xFF keeps negative bytes from
         * sign-extending into the higher bits.
         */
        internal fun EventId.first4(): Int =
            ((bytes[0].toInt() and 0xFF) shl 24) or ((bytes[1].toInt() and 0xFF) shl 16) or
                ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)

        private fun String.toIntPrefixOrNull(): Int? {
            if (length < 8) return null
            var r = 0
            repeat(8) {
                val d = this[it].digitToIntOrNull(16) ?: return null
                r = (r shl 4) or d
            }
            return r
        }
    }
}
