package tools.relay.newlay.store.blob

import tools.relay.newlay.store.lmdb.StoreDb
import tools.relay.newlay.store.lmdb.StoreEnv

/**
 * LMDB sub-databases for blob metadata and ownership.
 *
 * blob_meta: keyed by the blob's sha256; value is the encoded blob metadata.
 * blob_owner: per-owner upload claim, key = `sha(32) ++ owner_pubkey(32)`; value = uploaded (u64)
 *            followed by the claim class.
 * blob_list: per-owner upload index, keyed by owner pubkey, upload time and sha; empty value.
 */
class BlobDatabases(env: StoreEnv) {
    /**
     * None of the three is DUPSORT; each is created on first open, so a fresh data dir works.
     */
    val blobMeta: StoreDb = env.openDb("blob_meta", false)
    val blobOwner: StoreDb = env.openDb("blob_owner", false)
    val blobList: StoreDb = env.openDb("blob_list", false)
}
