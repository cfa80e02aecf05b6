package tools.relay.newlay.store

import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/** The typed opener for all fixed databases of the store. */
public class Databases(env: StoreEnv) {
    /** Canonical records keyed by event id. */
    public val events: StoreDb = env.openDb("events", integerKey = false)

    /** Deletion tombstones keyed by [delIdsKey]. */
    public val delIds: StoreDb = env.openDb("del_ids", integerKey = false)

    /** The creation-time index. */
    public val idxTime: StoreDb = env.openDb("idx_time", integerKey = false)

    /** Store metadata such as [META_COMMIT_SEQ_KEY]. */
    public val meta: StoreDb = env.openDb("meta", integerKey = false)

    /** The kind index. */
    public val idxKind: StoreDb = env.openDb("idx_kind", integerKey = true)

    /** The author index. */
    public val idxAuthor: StoreDb = env.openDb("idx_author", integerKey = true)

    /** The author-and-kind index. */
    public val idxAuthorKind: StoreDb = env.openDb("idx_author_kind", integerKey = true)

    /** The tag index. */
    public val idxTag: StoreDb = env.openDb("idx_tag", integerKey = true)

    /** The parameterized-replaceable index. */
    public val idxParam: StoreDb = env.openDb("idx_param", integerKey = true)

    /** Address tombstones keyed by [delAddrKey]. */
    public val delAddr: StoreDb = env.openDb("del_addr", integerKey = false)

    /** The expiration index keyed by [idxExpireKey]. */
    public val idxExpire: StoreDb = env.openDb("idx_expire", integerKey = false)

    /** The search term posting index. */
    public val searchTerm: StoreDb = env.openDb("search_term", integerKey = true)
}
