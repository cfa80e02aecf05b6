package tools.relay.newlay.store.group

import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/**
 * Handles to the four group sub-databases, opened from a [StoreEnv].
 */
class GroupDatabases(env: StoreEnv) {
    /** Group metadata. */
    val groupMeta: StoreDb = env.openDb("group_meta", false)

    /** Group membership. */
    val groupMember: StoreDb = env.openDb("group_member", false)

    /** Invites, keyed by [GroupInviteKeys.key] and holding a [GroupInviteCodec] value. */
    val groupInvite: StoreDb = env.openDb("group_invite", false)

    /** Per-group extension state, holding a [GroupExtCodec] value. */
    val groupExt: StoreDb = env.openDb("group_ext", false)
}
