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
     * Both boolean flags are false for all three databases.
     */
    val blobMeta: StoreDb = env.openDb("blob_meta", false, false)
    val blobOwner: StoreDb = env.openDb("blob_owner", false, false)
    val blobList: StoreDb = env.openDb("blob_list", false, false)
}
