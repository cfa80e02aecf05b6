/*
 * Turns invite events into stored invite records and later consumes them one use at a time. create
 * reads the event's "uses" and "expiration" tags, falls back to the defaults supplier, and writes
 * a record in a store transaction. redeem reads, checks and then either rewrites or deletes that
 * record inside one transaction, so the check and the decrement happen together. An expiresAt of
 * zero means the invite never expires.
 */
package tools.relay.newlay.server

import tools.relay.newlay.core.Event
import tools.relay.newlay.policy.Nip29InviteDefaults
import tools.relay.newlay.store.Store
import tools.relay.newlay.store.group.GroupDatabases
import tools.relay.newlay.store.group.GroupInviteRecord
import tools.relay.newlay.store.group.GroupStore
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * The current store for NIP-29 invites.
 */
public class GroupInviteStore(
    private val store: Store,
    private val groupDbs: GroupDatabases,
    private val defaults: () -> Nip29InviteDefaults,
) {
    /** Resolves the invite tags against the defaults, then persists the invite. */
    public suspend fun create(
        groupId: String,
        code: String,
        event: Event,
    ): Unit {
        val resolvedDefaults: Nip29InviteDefaults = this.defaults()
        val usesTag: String? = event.firstTagValue("uses")
        // A "uses" tag that is missing, not a number, or below 1 falls back to the default, so "0"
        // or "abc" both give inviteMaxUses.
        val usesRemaining: Int = usesTag?.toIntOrNull()?.takeIf { it >= 1 } ?: resolvedDefaults.inviteMaxUses
        val expirationTag: String? = event.firstTagValue("expiration")
        val expiresAt: Long = expirationTag?.toLongOrNull()
            ?: if (resolvedDefaults.inviteExpiryHours > 0) {
                event.createdAt + resolvedDefaults.inviteExpiryHours * 3600L
            } else {
                0L
            }
        val record: GroupInviteRecord = GroupInviteRecord(
            expiresAt = expiresAt,
            usesRemaining = usesRemaining,
        )
        this.store.execute { txn: WriteTxn ->
            GroupStore.putInvite(
                txn = txn,
                dbs = this.groupDbs,
                groupId = groupId,
                code = code,
                rec = record,
            )
        }
    }

    /**
     * Checks the invite and decrements its remaining uses. Returns true if it was accepted.
     */
    public suspend fun redeem(
        groupId: String,
        code: String,
        now: Long,
    ): Boolean {
        // This is set from inside the transaction block, because return@execute only leaves the
        // lambda.
        var accepted: Boolean = false
        this.store.execute { txn: WriteTxn ->
            val record: GroupInviteRecord? = GroupStore.readInvite(
                txn = txn,
                dbs = this.groupDbs,
                groupId = groupId,
                code = code,
            )
            if (record == null) {
                return@execute
            }
            if (record.expiresAt != 0L && record.expiresAt <= now) {
                GroupStore.removeInvite(txn, this.groupDbs, groupId, code)
                return@execute
            }
            if (record.usesRemaining <= 0) {
                GroupStore.removeInvite(txn, this.groupDbs, groupId, code)
                return@execute
            }
            val usesLeft: Int = record.usesRemaining - 1
            // An invite with one use left is deleted after this use rather than stored with zero
            // uses.
            if (usesLeft <= 0) {
                GroupStore.removeInvite(txn, this.groupDbs, groupId, code)
            } else {
                GroupStore.putInvite(txn, this.groupDbs, groupId, code, record.copy(usesRemaining = usesLeft))
            }
            accepted = true
        }
        return accepted
    }
}
