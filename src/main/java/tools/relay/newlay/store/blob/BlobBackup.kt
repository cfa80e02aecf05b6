package tools.relay.newlay.store.blob

import java.io.IOException
import okio.Path.Companion.toPath
import okio.buffer
import tools.relay.newlay.core.PubKey
import tools.relay.newlay.core.hexToBytesStrict
import tools.relay.newlay.core.toHex
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.WriteTxn
import tools.relay.newlay.store.lmdb.storeFileSystem

/**
 * Walks every blob's metadata plus its owner rows for a portable export. Blob BYTES are not here:
 * [openBlobFileForBackup] reads a blob's content file from the blob store's content-addressed directory.
 *
 * [fromSha] is the resume cursor handed to the metadata scan; a fresh export passes `null`. [block]
 * returns `false` to stop early.
 */
fun forEachBlobRow(txn: ReadTxn, dbs: BlobDatabases, fromSha: ByteArray? = null, block: (BlobExportRow) -> Boolean) =
    txn.forEachFrom(dbs.blobMeta, fromSha) { shaBytes, value ->
        val meta = BlobStore.decodeMetaValue(shaBytes.toHex(), value)
        // The whole owner list is gathered before block runs, so one row carries every claim of
        // that blob.
        block(BlobExportRow(meta.sha256Hex, meta.size, meta.uploaded, meta.mime, ownersOf(txn, dbs, shaBytes)))
    }

/** Collects the owner rows of one blob. */
fun ownersOf(txn: ReadTxn, dbs: BlobDatabases, sha: ByteArray): List<BlobOwnerRow> {
    val owners = ArrayList<BlobOwnerRow>()
    // The owner scan starts at the bare 32-byte sha, which sorts before every sha++pubkey key of
    // that blob.
    txn.forEachFrom(dbs.blobOwner, sha) { key, row ->
        // Stop at the first key that isn't a 64-byte owner row of THIS blob.
        if (key.size != 64 || !key.regionEquals(sha)) return@forEachFrom false
        // key = blobSha ++ pubkey; value = uploaded (u64) followed by the claim class. The claim class
        // must travel with the row or a backup would strip the sealed marking.
        owners.add(BlobOwnerRow(key.copyOfRange(32, 64).toHex(), getU64(row, 0), BlobStore.claimClassOf(row)))
        // Returning true keeps the cursor moving to the next owner key.
        true
    }
    return owners
}

/** Restores one blob's metadata and owner rows into the blob databases of a fresh import.
 * Content files are restored separately (see [BlobFileRestorer]). */
fun restoreBlobRow(txn: WriteTxn, dbs: BlobDatabases, row: BlobExportRow) {
    // Checked before decoding so a short or long sha never becomes a database key.
    require(row.sha256Hex.length == 64) { "bad blob sha256 hex '${row.sha256Hex}'" }
    val sha = requireNotNull(row.sha256Hex.hexToBytesStrict()) { "bad blob sha256 hex '${row.sha256Hex}'" }
    // ownerCount is rebuilt from the restored owners, not carried over from the export.
    val meta = BlobMeta(row.sha256Hex, row.size, row.uploaded, row.owners.size, row.mime)
    txn.put(dbs.blobMeta, sha, BlobStore.encodeMetaValue(meta))
    for (owner in row.owners) {
        val pub = PubKey(
            requireNotNull(owner.pubkeyHex.hexToBytesStrict()) { "bad blob owner pubkey hex '${owner.pubkeyHex}'" }
        )
        // Each owner is written to both blob_owner and blob_list; writing only one would leave the
        // two indexes disagreeing.
        txn.put(dbs.blobOwner, BlobStore.ownerKey(sha, pub), BlobStore.ownerValue(owner.uploaded, owner.claimClass))
        txn.put(dbs.blobList, BlobStore.listKey(pub, owner.uploaded, sha), ByteArray(0))
    }
}

/** True when [this] starts with [prefix] — a 32-byte sha matching the head of a 64-byte owner key. */
private fun ByteArray.regionEquals(prefix: ByteArray): Boolean {
    // Assumes this is at least prefix.size long; the caller checks key.size first.
    for (i in prefix.indices) if (this[i] != prefix[i]) return false
    return true
}

/**
 * Streams one blob's content bytes for backup. Returns null if the hex is not 64 hex characters long or
 * the file is absent. [directory] is the root of the content-addressed blob directory.
 */
@Throws(IOException::class)
fun openBlobFileForBackup(directory: String, sha256Hex: String): BlobStore.BlobReader? {
    if (sha256Hex.length != 64) return null
    // Only hex digits reach the path, so the name cannot hold separators or "..".
    if (!sha256Hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
    // Layout is ab/cd/<sha>, from the first four hex characters; it must match BlobFileRestorer.
    val path = directory.toPath()
        .resolve(sha256Hex.substring(0, 2))
        .resolve(sha256Hex.substring(2, 4))
        .resolve(sha256Hex)
    if (!storeFileSystem.exists(path)) return null
    return BlobStore.BlobReader(storeFileSystem.source(path).buffer())
}
