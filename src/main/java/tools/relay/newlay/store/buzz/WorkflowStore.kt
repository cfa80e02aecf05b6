/*
 * Stores workflow definition metadata, secrets, runs and approvals in separate tables inside
 * caller-supplied LMDB transactions. It also keeps secondary index tables whose byte keys let a
 * prefix scan list one workflow's runs or one run's approvals. Index entries hold only a run id,
 * or nothing at all, so the list methods resolve each hit through readRun or readApproval and skip
 * hits whose primary record is absent. Callers pair putRun with putRunIndex and putApproval with
 * putApprovalIndex, and backfillIndexes adds index entries for primary records that lack them.
 * Fire keys record which scheduled slot of a workflow has already started a run.
 */
package tools.relay.newlay.store.buzz

import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU32
import tools.relay.newlay.store.putU64
import tools.relay.newlay.store.lmdb.ReadTxn
import tools.relay.newlay.store.lmdb.WriteTxn

/**
 * Key/value layout for workflow definition metadata, secrets, runs,
 * approvals, fire tracking and the per-workflow / per-run indexes.
 */
object WorkflowStore {
    // --- Definition metadata, keyed by workflowId. ---
    fun putDefMeta(txn: WriteTxn, dbs: BuzzDatabases, workflowId: String, rec: WorkflowDefMetaRecord) {
        txn.put(dbs.workflowDefMeta, workflowId.encodeToByteArray(), WorkflowDefMetaCodec.encode(rec))
    }
    fun readDefMeta(txn: ReadTxn, dbs: BuzzDatabases, workflowId: String): WorkflowDefMetaRecord? =
        txn.get(dbs.workflowDefMeta, workflowId.encodeToByteArray())?.let(WorkflowDefMetaCodec::decode)

    // --- Secrets, keyed by workflowId. ---
    fun putSecret(txn: WriteTxn, dbs: BuzzDatabases, workflowId: String, secret: String) {
        // The secret is stored as raw UTF-8 bytes without a codec, and readSecret decodes it the
        // same way.
        txn.put(dbs.workflowSecret, workflowId.encodeToByteArray(), secret.encodeToByteArray())
    }
    fun readSecret(txn: ReadTxn, dbs: BuzzDatabases, workflowId: String): String? =
        txn.get(dbs.workflowSecret, workflowId.encodeToByteArray())?.decodeToString()
    fun removeSecret(txn: WriteTxn, dbs: BuzzDatabases, workflowId: String) {
        txn.delete(dbs.workflowSecret, workflowId.encodeToByteArray())
    }

    // --- Runs, keyed by runId. ---
    fun putRun(txn: WriteTxn, dbs: BuzzDatabases, runId: String, rec: WorkflowRunRecord) {
        txn.put(dbs.workflowRun, runId.encodeToByteArray(), WorkflowRunCodec.encode(rec))
    }
    fun readRun(txn: ReadTxn, dbs: BuzzDatabases, runId: String): WorkflowRunRecord? =
        txn.get(dbs.workflowRun, runId.encodeToByteArray())?.let(WorkflowRunCodec::decode)

    // --- Approvals, keyed by the token hash (hex). ---
    fun putApproval(txn: WriteTxn, dbs: BuzzDatabases, tokenHashHex: String, rec: WorkflowApprovalRecord) {
        txn.put(dbs.workflowApproval, tokenHashHex.encodeToByteArray(), WorkflowApprovalCodec.encode(rec))
    }
    fun readApproval(txn: ReadTxn, dbs: BuzzDatabases, tokenHashHex: String): WorkflowApprovalRecord? =
        txn.get(dbs.workflowApproval, tokenHashHex.encodeToByteArray())?.let(WorkflowApprovalCodec::decode)

    // --- Fire tracking. Key: workflowId 0x00 u64(scheduledFor) → runId;
    // guards each scheduled slot against firing more than once.
    fun fireKey(workflowId: String, scheduledFor: Long): ByteArray {
        val id = workflowId.encodeToByteArray()
        // The 9 extra bytes are one 0x00 separator plus eight bytes for the u64 timestamp.
        val key = ByteArray(id.size + 9)
        id.copyInto(key)
        key[id.size] = 0x00
        putU64(key, id.size + 1, scheduledFor.toULong())
        return key
    }

    /**
     * The lookup and the write happen in the same write transaction, so a slot that is already
     * claimed keeps its first runId and the caller gets false.
     */
    fun claimFire(txn: WriteTxn, dbs: BuzzDatabases, workflowId: String, scheduledFor: Long, runId: String): Boolean {
        val k = fireKey(workflowId, scheduledFor)
        if (txn.get(dbs.workflowFire, k) != null) return false // already fired this slot
        txn.put(dbs.workflowFire, k, runId.encodeToByteArray())
        return true
    }

    // --- Run index. Key: workflowId 0x00 u64(~createdAt) bytes(~runId),
    // inverted so newer runs sort first; the value is the runId.
    fun runIndexKey(workflowId: String, createdAt: Long, runId: String): ByteArray {
        val id = workflowId.encodeToByteArray()
        val run = runId.encodeToByteArray()
        val key = ByteArray(id.size + 9 + run.size)
        id.copyInto(key)
        key[id.size] = 0x00
        // -1 - createdAt is the bitwise inverse of createdAt. For example, 5 becomes -6, which is
        // 0xFFFFFFFFFFFFFFFA as unsigned, so for non-negative times a larger createdAt yields a
        // smaller key.
        putU64(key, id.size + 1, (-1 - createdAt).toULong())
        for (i in run.indices) {
            // Each runId byte is inverted, for example 0x61 becomes 0x9E, so runs with equal
            // createdAt also come out in reverse byte order of their ids.
            key[id.size + 9 + i] = run[i].toInt().inv().toByte()
        }
        return key
    }

    fun putRunIndex(txn: WriteTxn, dbs: BuzzDatabases, workflowId: String, createdAt: Long, runId: String) {
        txn.put(dbs.workflowRunsByWf, runIndexKey(workflowId, createdAt, runId), runId.encodeToByteArray())
    }

    /**
     * Up to [limit] runs of [workflowId], newest first, strictly after the
     * (beforeCreatedAt, beforeRunId) cursor position when given.
     */
    fun listRuns(
        txn: ReadTxn,
        dbs: BuzzDatabases,
        workflowId: String,
        limit: Int,
        beforeCreatedAt: Long? = null,
        beforeRunId: String? = null,
    ): List<Pair<String, WorkflowRunRecord>> {
        // The trailing 0x00 keeps a workflow "wf" from matching index entries of a workflow "wf2".
        val prefix = workflowId.encodeToByteArray() + byteArrayOf(0x00)
        val cursor = when {
            beforeCreatedAt != null && beforeRunId != null ->
                runIndexKey(workflowId, beforeCreatedAt, beforeRunId)
            else -> null
        }
        val out = ArrayList<Pair<String, WorkflowRunRecord>>(limit)
        // When a cursor is given, the scan starts at the cursor key itself, and that exact entry
        // is skipped below so the page begins strictly after it.
        txn.forEachFrom(dbs.workflowRunsByWf, cursor ?: prefix) { k, v ->
            if (!k.startsWith(prefix)) return@forEachFrom false // past this workflow's entries: done
            if (cursor != null && k.contentEquals(cursor)) return@forEachFrom true
            val runId = v.decodeToString()
            // Index hits without a stored run are dropped and do not count toward limit.
            readRun(txn, dbs, runId)?.let { out.add(runId to it) }
            // Returning false stops the scan once the page is full.
            out.size < limit
        }
        return out
    }

    // --- Approval index: [runId 0x00 u32(stepIndex) u64(createdAt)
    // tokenHashHex] → empty value.
    fun approvalIndexKey(runId: String, stepIndex: Int, createdAt: Long, tokenHashHex: String): ByteArray {
        val run = runId.encodeToByteArray()
        val token = tokenHashHex.encodeToByteArray()
        // The 13 fixed bytes are the separator, four bytes for stepIndex and eight for createdAt.
        val key = ByteArray(run.size + 13 + token.size)
        run.copyInto(key)
        key[run.size] = 0x00
        putU32(key, run.size + 1, stepIndex)
        // createdAt is not inverted here, so one run's approvals come out by step index and then
        // by creation time, both in stored byte order.
        putU64(key, run.size + 5, createdAt.toULong())
        token.copyInto(key, run.size + 13)
        return key
    }

    fun putApprovalIndex(txn: WriteTxn, dbs: BuzzDatabases, runId: String, stepIndex: Int, createdAt: Long, tokenHashHex: String) {
        // The value stays empty because the token hash can be recovered from the key's tail.
        txn.put(dbs.workflowApprovalsByRun, approvalIndexKey(runId, stepIndex, createdAt, tokenHashHex), ByteArray(0))
    }

    /** All recorded approvals of one run. */
    fun listApprovals(txn: ReadTxn, dbs: BuzzDatabases, runId: String): List<Pair<String, WorkflowApprovalRecord>> {
        val prefix = runId.encodeToByteArray() + byteArrayOf(0x00)
        val out = ArrayList<Pair<String, WorkflowApprovalRecord>>()
        txn.forEachFrom(dbs.workflowApprovalsByRun, prefix) { k, _ ->
            if (!k.startsWith(prefix)) return@forEachFrom false
            // prefix.size + 12 is where the token begins, so a key too short to contain a token
            // ends the scan.
            if (k.size < prefix.size + 12) return@forEachFrom false
            // For runId "r1" the prefix is 3 bytes long, so the token hash is read from byte 15 to
            // the end of the key.
            val tokenHash = k.decodeToString(startIndex = prefix.size + 12, endIndex = k.size)
            readApproval(txn, dbs, tokenHash)?.let { out.add(tokenHash to it) }
            true
        }
        return out
    }

    /**
     * Indexes any existing runs/approvals that lack index entries;
     * returns the number of index entries added.
     */
    fun backfillIndexes(txn: WriteTxn, dbs: BuzzDatabases): Int {
        var added = 0
        // This pass walks the whole run table and derives each index key from the decoded record
        // plus the primary key.
        txn.forEachFrom(dbs.workflowRun) { k, v ->
            val runId = k.decodeToString()
            val rec = WorkflowRunCodec.decode(v)
            val ik = runIndexKey(rec.workflowId, rec.createdAt, runId)
            // The existence check makes a rerun add nothing, so the returned count covers only new
            // entries.
            if (txn.get(dbs.workflowRunsByWf, ik) == null) { txn.put(dbs.workflowRunsByWf, ik, runId.encodeToByteArray()); added++ }
            true
        }
        txn.forEachFrom(dbs.workflowApproval) { k, v ->
            val tokenHash = k.decodeToString()
            val a = WorkflowApprovalCodec.decode(v)
            // runId, stepIndex and createdAt come from the approval record, while the token hash
            // comes from the primary key.
            val ik = approvalIndexKey(a.runId, a.stepIndex, a.createdAt, tokenHash)
            if (txn.get(dbs.workflowApprovalsByRun, ik) == null) { txn.put(dbs.workflowApprovalsByRun, ik, ByteArray(0)); added++ }
            true
        }
        return added
    }

    /** Last scheduledFor (in key order) of any fire of [workflowId]; null if never fired. */
    fun latestFire(txn: ReadTxn, dbs: BuzzDatabases, workflowId: String): Long? {
        val prefix = workflowId.encodeToByteArray() + byteArrayOf(0x00)
        var latest: Long? = null
        txn.forEachFrom(dbs.workflowFire, prefix) { k, _ ->
            if (!(k.size == prefix.size + 8 && k.startsWith(prefix))) return@forEachFrom false
            // latest is overwritten on every matching key, so the value left when the scan ends is
            // the last one in key order.
            latest = getU64(k, prefix.size)
            true
        }
        return latest
    }

    /**
     * Compares bytes one by one and returns false when the array is shorter than the prefix.
     */
    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        if (size < prefix.size) return false
        for (i in prefix.indices) {
            if (this[i] != prefix[i]) return false
        }
        return true
    }
}
