package tools.relay.newlay.store

import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/** The typed opener for all fixed databases of the store. */
public class Databases(env: StoreEnv) {
    /** Canonical records keyed by event id. */
    public val events: StoreDb = env.openDb("events", dupSort = false)

    /** Deletion tombstones keyed by [delIdsKey]. */
    public val delIds: StoreDb = env.openDb("del_ids", dupSort = false)

    /** The creation-time index. */
    public val idxTime: StoreDb = env.openDb("idx_time", dupSort = false)

    /** Store metadata such as [META_COMMIT_SEQ_KEY]. */
    public val meta: StoreDb = env.openDb("meta", dupSort = false)

    /** The kind index. */
    public val idxKind: StoreDb = env.openDb("idx_kind", dupSort = true)

    /** The author index. */
    public val idxAuthor: StoreDb = env.openDb("idx_author", dupSort = true)

    /** The author-and-kind index. */
    public val idxAuthorKind: StoreDb = env.openDb("idx_author_kind", dupSort = true)

    /** The tag index. */
    public val idxTag: StoreDb = env.openDb("idx_tag", dupSort = true)

    /** The parameterized-replaceable index. */
    public val idxParam: StoreDb = env.openDb("idx_param", dupSort = true)

    /** Address tombstones keyed by [delAddrKey]. */
    public val delAddr: StoreDb = env.openDb("del_addr", dupSort = false)

    /** The expiration index keyed by [idxExpireKey]. */
    public val idxExpire: StoreDb = env.openDb("idx_expire", dupSort = false)

    /** The search term posting index. */
    public val searchTerm: StoreDb = env.openDb("search_term", dupSort = true)
}
