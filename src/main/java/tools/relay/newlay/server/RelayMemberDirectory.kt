package tools.relay.newlay.server

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.WriteResult
import tools.relay.newlay.store.buzz.BuzzDatabases
import tools.relay.newlay.store.buzz.BuzzRoles
import tools.relay.newlay.store.buzz.RelayMemberCodec
import tools.relay.newlay.store.buzz.RelayMemberRecord

/**
 * The relay-level membership directory over the [BuzzDatabases.relayMember] table.
 *
 * Role sources, checked in order:
 *  - [configOwner] — the deployment-config operator. NOT a table row; every role query consults it first.
 *  - the `relay_member` table — every other tabled role.
 *  - [tierRole] — maps a pubkey without a table row to a role, or null.
 *
 * Relay-level authorization uses the ROLE (owner/admin = moderator).
 */
class RelayMemberDirectory(
    private val store: Store,
    private val dbs: BuzzDatabases,
    val configOwner: PubKey?,
    private val tierRole: (PubKey) -> String? = { null },
) {
    private val mutex = Mutex()
    // Loaded once at construction. Writers swap in a whole new map under the mutex, so lock-free
    // readers see either the old map or the new one, never a half-updated one.
    @Volatile private var members: Map<PubKey, String> = loadAll()

    /** Config owner → `"owner"`; table row → its role; otherwise [tierRole]'s answer.
     *  A `relay_member` row for the config owner never demotes it. */
    fun roleOf(pubkey: PubKey): String? {
        // Checked before the table, so a table row naming the config owner can never change its
        // answer.
        if (configOwner != null && pubkey == configOwner) return "owner"
        members[pubkey]?.let { return it }
        return tierRole(pubkey)
    }

    /** owner / admin count as moderators for relay-level authorization. */
    fun isModerator(pubkey: PubKey): Boolean {
        val role = roleOf(pubkey)
        return role == "owner" || role == "admin"
    }

    /** Any role at all makes a member. */
    fun isMember(pubkey: PubKey): Boolean = roleOf(pubkey) != null

    /**
     * Upsert a tabled role (never `owner` — that is config's alone). `addedBy`/`createdAt` carry
     * over when a row already exists. The row is persisted first and then swapped into the snapshot.
     */
    suspend fun put(target: PubKey, role: String, addedBy: PubKey?, createdAt: Long) {
        val code = BuzzRoles.code(role)
            ?: throw IllegalArgumentException("unknown role \"$role\"")
        // Code 1 is refused here, so only configOwner ever yields "owner".
        require(code != 1) { "the owner role comes from config, never the table" }
        mutex.withLock {
            // Read inside the lock so a concurrent put cannot race the carry-over of
            // addedBy/createdAt.
            val existing = store.read { txn ->
                txn.get(dbs.relayMember, target.bytes)?.let { RelayMemberCodec.decode(it) }
            }
            val record = RelayMemberRecord(
                role = code,
                addedBy = existing?.addedBy ?: addedBy,
                createdAt = existing?.createdAt ?: createdAt,
            )
            val written = store.execute { txn ->
                txn.put(dbs.relayMember, target.bytes, RelayMemberCodec.encode(record))
            }
            // A failed write throws IllegalStateException before the snapshot is touched, so
            // memory never claims a role the table lacks.
            check(written !is WriteResult.Failed) { "relay_member write failed" }
            members = members + (target to role)
        }
    }

    /** Revoke. The caller decides WHO may call this, not the directory.
     *  Write-first: a failed delete leaves the snapshot untouched. */
    suspend fun remove(target: PubKey) {
        mutex.withLock {
            val written = store.execute { txn -> txn.delete(dbs.relayMember, target.bytes) }
            check(written !is WriteResult.Failed) { "relay_member delete failed" }
            members = members - target
        }
    }

    private fun loadAll(): Map<PubKey, String> {
        val snapshot = HashMap<PubKey, String>()
        store.read { txn ->
            txn.forEachFrom(dbs.relayMember) { key, value ->
                // Skip-not-crash: bad keys and unknown codes are ignored.
                if (key.size == 32) {
                    BuzzRoles.name(RelayMemberCodec.decode(value).role)?.let {
                        // Copied so the map key does not share the array handed to the callback.
                        snapshot[PubKey(key.copyOf())] = it
                    }
                }
                // Returning true keeps the scan going over every row.
                true
            }
        }
        return snapshot
    }
}
