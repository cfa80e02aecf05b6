/*
 * Reads and writes group state inside the caller's LMDB transactions, across four GroupDatabases
 * entries. Meta and ext are keyed by the group id's UTF-8 bytes, while members and invites are
 * keyed through GroupMemberKeys and GroupInviteKeys. Each value passes through its matching codec
 * on every read and write. Listing members and removing a group use the same pattern: scan from
 * the group's key prefix and stop at the first key that no longer starts with it.
 */
package tools.relay.newlay.store.group

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * High-level group storage facade.
 *
 * All read operations accept a [ReadTxn]; all write operations accept a [WriteTxn].
 * The caller is responsible for opening and committing transactions.
 */
object GroupStore {

    // -------------------------------------------------------------------------
    // Meta (group_meta dbi)
    // -------------------------------------------------------------------------

    fun readMeta(txn: ReadTxn, dbs: GroupDatabases, groupId: String): GroupMetaRecord? =
        txn.get(dbs.groupMeta, groupId.encodeToByteArray())?.let { GroupMetaCodec.decode(it) }

    fun putMeta(txn: WriteTxn, dbs: GroupDatabases, groupId: String, rec: GroupMetaRecord) =
        txn.put(dbs.groupMeta, groupId.encodeToByteArray(), GroupMetaCodec.encode(rec))

    // -------------------------------------------------------------------------
    // Members (group_member dbi)
    // -------------------------------------------------------------------------

    fun readMembers(txn: ReadTxn, dbs: GroupDatabases, groupId: String): List<GroupMemberRow> {
        // The scan depends on all of one group's member keys following the prefix contiguously in
        // key order. Returning true from the callback keeps the scan going.
        val pfx = GroupMemberKeys.prefix(groupId)
        val out = ArrayList<GroupMemberRow>()
        txn.forEachFrom(dbs.groupMember, pfx) { k, v ->
            if (!k.startsWith(pfx)) return@forEachFrom false  // end of this group's range
            // The public key is taken from the stored key, while roles and since are decoded from
            // the value.
            val pk = GroupMemberKeys.pubkeyOf(k, groupId)
            out.add(GroupMemberRow(pk, GroupMemberCodec.roles(v), GroupMemberCodec.since(v)))
            true
        }
        return out
    }

    /**
     * Returns null when the pubkey has no row in the group. The result reuses the pubkey argument
     * instead of parsing it from the key.
     */
    fun readMember(txn: ReadTxn, dbs: GroupDatabases, groupId: String, pubkey: PubKey): GroupMemberRow? {
        val k = GroupMemberKeys.key(groupId, pubkey)
        val v = txn.get(dbs.groupMember, k) ?: return null
        return GroupMemberRow(pubkey, GroupMemberCodec.roles(v), GroupMemberCodec.since(v))
    }

    /**
     * The codec takes since before roles, the reverse of this method's parameter order.
     */
    fun putMember(txn: WriteTxn, dbs: GroupDatabases, groupId: String, pubkey: PubKey, roles: List<String>, since: Long) =
        txn.put(dbs.groupMember, GroupMemberKeys.key(groupId, pubkey), GroupMemberCodec.encode(since, roles))

    fun removeMember(txn: WriteTxn, dbs: GroupDatabases, groupId: String, pubkey: PubKey) =
        txn.delete(dbs.groupMember, GroupMemberKeys.key(groupId, pubkey))

    // -------------------------------------------------------------------------
    // Invites (group_invite dbi)
    // -------------------------------------------------------------------------

    fun readInvite(txn: ReadTxn, dbs: GroupDatabases, groupId: String, code: String): GroupInviteRecord? =
        txn.get(dbs.groupInvite, GroupInviteKeys.key(groupId, code))?.let { GroupInviteCodec.decode(it) }

    fun putInvite(txn: WriteTxn, dbs: GroupDatabases, groupId: String, code: String, rec: GroupInviteRecord) =
        txn.put(dbs.groupInvite, GroupInviteKeys.key(groupId, code), GroupInviteCodec.encode(rec))

    fun removeInvite(txn: WriteTxn, dbs: GroupDatabases, groupId: String, code: String) =
        txn.delete(dbs.groupInvite, GroupInviteKeys.key(groupId, code))

    // -------------------------------------------------------------------------
    // Denormalized event fields (group_ext dbi)
    // -------------------------------------------------------------------------

    fun readExt(txn: ReadTxn, dbs: GroupDatabases, groupId: String): GroupExtRecord? =
        txn.get(dbs.groupExt, groupId.encodeToByteArray())?.let { GroupExtCodec.decode(it) }

    /**
     * Ext uses the same plain group-id key as meta, so removeGroup deletes both with identical key
     * bytes.
     */
    fun putExt(txn: WriteTxn, dbs: GroupDatabases, groupId: String, rec: GroupExtRecord) =
        txn.put(dbs.groupExt, groupId.encodeToByteArray(), GroupExtCodec.encode(rec))

    // -------------------------------------------------------------------------
    // Group deletion
    // -------------------------------------------------------------------------

    /**
     * Removes all storage entries for [groupId]: meta, ext, and all members.
     *
     * Invites are not touched here.
     */
    fun removeGroup(txn: WriteTxn, dbs: GroupDatabases, groupId: String) {
        txn.delete(dbs.groupMeta, groupId.encodeToByteArray())
        txn.delete(dbs.groupExt, groupId.encodeToByteArray())
        // Collect the member keys first, then delete them outside the iteration.
        val pfx = GroupMemberKeys.prefix(groupId)
        val doomed = ArrayList<ByteArray>()
        txn.forEachFrom(dbs.groupMember, pfx) { k, _ ->
            if (!k.startsWith(pfx)) return@forEachFrom false
            // copyOf gives each collected key its own array, so the list does not rely on the
            // callback's array once the scan moves on.
            doomed.add(k.copyOf())
            true
        }
        for (k in doomed) txn.delete(dbs.groupMember, k)
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        // A key shorter than the prefix cannot match, and an empty prefix matches every key.
        // Example: key [1,2,3] matches prefix [1,2] but not prefix [1,3].
        if (size < prefix.size) return false
        for (i in prefix.indices) if (this[i] != prefix[i]) return false
        return true
    }
}
