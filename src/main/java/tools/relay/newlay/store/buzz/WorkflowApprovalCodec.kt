package tools.relay.newlay.store.buzz

import tools.relay.newlay.core.PubKey
import tools.relay.newlay.store.getU32
import tools.relay.newlay.store.getU64
import tools.relay.newlay.store.putU32
import tools.relay.newlay.store.putU64

/**
 * Workflow-approval store codec.
 *
 * Decoders dispatch on the first byte:
 *   - `0x01`         → versioned layout.
 *   - any other byte → legacy layout, which is the legacy body alone (stepId empty, no pubkey,
 *     no note, createdAt 0).
 *
 * Versioned layout: `[version=1 (u8@0)] [createdAt (u64 @1)] [stepIdLen (u32 @9)]
 *   [stepId (utf8 @13…@13+stepIdLen)] [hasApproverKey (u8 @13+stepIdLen)]
 *   [pubkey (32 bytes if hasApproverKey=1)] [hasNote (u8)] [noteLen (u32)] [note] [legacy body]`.
 *
 * Legacy body: `[runIdLen (u16 BE)] [runId] [workflowIdLen (u16 BE)] [workflowId]
 *   [stepIndex (u32)] [expiresAt (u64)] [status (u8)] [approverSpec (utf8, rest of value)]`.
 */
object WorkflowApprovalCodec {
    // Version byte written at offset 0 of the versioned layout.
    private const val V2: Int = 1

    fun encode(rec: WorkflowApprovalRecord): ByteArray {
        // Encode strings + legacy body up front so the total size is known before allocation.
        val stepIdBytes = rec.stepId.encodeToByteArray()
        // Null note stays distinct from an empty note: the flag byte at decode tells them apart.
        val noteBytes = rec.note?.encodeToByteArray()
        val legacyBody = encodeLegacyBody(rec)
        // Layout: version(1) + createdAt(8) + stepIdLen(4) + stepId + approverKeyFlag(1)
        //   + pubkey(32 if flag=1) + noteFlag(1) + noteLen(4) + note + legacy body.
        val bodySize = 1 + 8 + 4 + stepIdBytes.size + 1 + (if (rec.approverPubkey != null) 32 else 0) +
            1 + 4 + (noteBytes?.size ?: 0) +
            legacyBody.size
        // Example: stepId "ab", no pubkey, no note gives 1+8+4+2+1+1+4 = 21 bytes before the
        // legacy body.
        val out = ByteArray(bodySize)
        out[0] = V2.toByte()
        putU64(out, 1, rec.createdAt.toULong())
        putU32(out, 9, stepIdBytes.size)
        stepIdBytes.copyInto(out, 13)
        var off = 13 + stepIdBytes.size
        if (rec.approverPubkey != null) {
            out[off++] = 1
            rec.approverPubkey.bytes.copyInto(out, off)
            off += 32
        } else {
            out[off++] = 0
        }
        if (noteBytes != null) {
            out[off++] = 1
            putU32(out, off, noteBytes.size); off += 4
            noteBytes.copyInto(out, off); off += noteBytes.size
        } else {
            out[off++] = 0
            // The length is still written when there is no note, so decode can always read noteLen
            // and skip it.
            putU32(out, off, 0); off += 4
        }
        legacyBody.copyInto(out, off)
        return out
    }

    fun decode(value: ByteArray): WorkflowApprovalRecord {
        // Legacy layout: no version byte, the value is the legacy body alone.
        // stepId is empty and approverPubkey is null in this branch.
        return if ((value[0].toInt() and 0xFF) != V2) {
            // A legacy body whose runId length has high byte 0x01 (runId of 256..511 bytes) would
            // be read as versioned; legacy rows only decode correctly with a high byte other than
            // 1.
            decodeLegacyBody(value, 0) { runId, workflowId, stepIndex, expiresAt, status, approverSpec ->
                WorkflowApprovalRecord(
                    runId = runId,
                    workflowId = workflowId,
                    stepIndex = stepIndex,
                    expiresAt = expiresAt,
                    status = status,
                    approverSpec = approverSpec,
                )
            }
        } else {
            // Versioned layout.
            var off = 1
            val createdAt = getU64(value, off); off += 8
            val stepIdLen = getU32(value, off); off += 4
            val stepId = value.decodeToString(off, off + stepIdLen); off += stepIdLen
            // Any nonzero byte counts as present, though encode only writes 1.
            val hasPubkey = value[off++].toInt() != 0
            val approverPubkey = if (hasPubkey) {
                val bs = value.copyOfRange(off, off + 32); off += 32
                PubKey(bs)
            } else null
            val noteFlag = value[off++].toInt() != 0
            // noteLen is skipped below even when the flag is 0, matching encode, which writes 0
            // there.
            val noteLen = getU32(value, off); off += 4
            val note = if (noteFlag) value.decodeToString(off, off + noteLen) else null
            off += noteLen
            decodeLegacyBody(value, off) { runId, workflowId, stepIndex, expiresAt, status, approverSpec ->
                WorkflowApprovalRecord(
                    runId = runId,
                    workflowId = workflowId,
                    stepIndex = stepIndex,
                    expiresAt = expiresAt,
                    status = status,
                    approverSpec = approverSpec,
                    stepId = stepId,
                    approverPubkey = approverPubkey,
                    note = note,
                    createdAt = createdAt,
                )
            }
        }
    }

    private fun encodeLegacyBody(rec: WorkflowApprovalRecord): ByteArray {
        val runIdBytes = rec.runId.encodeToByteArray()
        val workflowIdBytes = rec.workflowId.encodeToByteArray()
        val approverSpecBytes = rec.approverSpec.encodeToByteArray()
        val out = ByteArray(2 + runIdBytes.size + 2 + workflowIdBytes.size + 4 + 8 + 1 + approverSpecBytes.size)
        // Lengths are two bytes big-endian, so ids over 65535 UTF-8 bytes lose their high bits and
        // the row will not decode back.
        out[0] = (runIdBytes.size ushr 8).toByte()
        out[1] = runIdBytes.size.toByte()
        runIdBytes.copyInto(out, 2)
        var off = 2 + runIdBytes.size
        out[off] = (workflowIdBytes.size ushr 8).toByte()
        out[off + 1] = workflowIdBytes.size.toByte()
        off += 2
        workflowIdBytes.copyInto(out, off)
        off += workflowIdBytes.size
        putU32(out, off, rec.stepIndex)
        putU64(out, off + 4, rec.expiresAt.toULong())
        // Status keeps only its low byte; decode masks it back to 0..255.
        out[off + 12] = rec.status.toByte()
        // approverSpec runs to the end of the value, so it must be the last field written.
        approverSpecBytes.copyInto(out, off + 13)
        return out
    }

    private inline fun <T> decodeLegacyBody(
        value: ByteArray,
        start: Int,
        build: (runId: String, workflowId: String, stepIndex: Int, expiresAt: Long, status: Int, approverSpec: String) -> T,
    ): T {
        // Unsigned big-endian u16: bytes 0x01 0x02 give length 258.
        val runIdLen = ((value[start].toInt() and 0xFF) shl 8) or (value[start + 1].toInt() and 0xFF)
        val runIdEnd = start + 2 + runIdLen
        val runId = value.decodeToString(start + 2, runIdEnd)
        val workflowIdLen = ((value[runIdEnd].toInt() and 0xFF) shl 8) or (value[runIdEnd + 1].toInt() and 0xFF)
        val workflowIdEnd = runIdEnd + 2 + workflowIdLen
        val workflowId = value.decodeToString(runIdEnd + 2, workflowIdEnd)
        val stepIndex = getU32(value, workflowIdEnd)
        val expiresAt = getU64(value, workflowIdEnd + 4)
        val status = value[workflowIdEnd + 12].toInt() and 0xFF
        // approverSpec takes all remaining bytes; an empty spec is valid and decodes as "".
        val approverSpec = value.decodeToString(workflowIdEnd + 13, value.size)
        return build(runId, workflowId, stepIndex, expiresAt, status, approverSpec)
    }
}
